/*
 * Writes a tree of XmlSupport objects as an easGraph XML document in the form XmlDecoder reads
 * back. Each object becomes a <p> element with its escaped name in n, its type key in t and its
 * value string in v. Children are nested inside their parent one indent level deeper, tracked in
 * the shared indent field. The static helpers escape names and URL text as %XX sequences and undo
 * them.
 */
package com.tridium.eas.xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.baja.xml.XWriter;

/////////////////////////////////////////////////////////////////////////////////////////////////
//  XmlEncoder
/////////////////////////////////////////////////////////////////////////////////////////////////
  
public class XmlEncoder
  extends XWriter
{

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////
/**
 * Create an encoder writing to the given Xml file
 */
  
	public XmlEncoder(File f) throws IOException
  {
    super(f);
  }  

  
/**
 * Create an encoder writing to the given stream
 */
  
  public XmlEncoder(OutputStream out) throws IOException
  {
    super(out);
  }

//////////////////////////////////////////////////////////////////////////
// Encoding
//////////////////////////////////////////////////////////////////////////

/**
 * Writes a complete easGraph document for the given object
 */

  public void encodeDocument(XmlSupport objectToEncode) throws IOException
  {
    // header
    w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    // Version 3.0 is the only version XmlDecoder accepts.
    w("<easGraph version=\"3.0\">\n");

    // encode this object
    encode(objectToEncode);
    
    // footer
    w("</easGraph>\n");

    // The output is flushed but not closed here.
    flush();
  }


  public void encode(XmlSupport objectToEncode) throws IOException
  {
    // encodeXmlString never returns null, so this form always writes an n attribute; an absent or
    // empty name becomes "%00".
    encode(encodeXmlString(objectToEncode.getName()), objectToEncode);
  }
  
  
  /**
   * Writes at the current position with no indentation; a null name leaves out the n attribute.
   */
  public void encode(String name, XmlSupport objectToEncode) throws IOException
  {
    w("<p");
    if (name != null) wname(name);
    wtype(objectToEncode);
    encodeValue(objectToEncode);
  }


  private void encodeSlot(XmlSupport objectToEncode) throws IOException
  {
    indent(indent); w("<p");
    wname(encodeXmlString(objectToEncode.getName()));
    wtype(objectToEncode);
    encodeValue(objectToEncode); 
  }
  

  /**
   * An object with children gets an open tag, then each child at indent plus one, then </p> at the
   * parent's level. A root with two leaf children gives four lines. A null or empty child array
   * gives a self-closing tag.
   */
  private void encodeValue(XmlSupport objectToEncode) throws IOException
  {
    XmlSupport[] slots = objectToEncode.getChildObjects();
    if (slots != null && slots.length > 0)
    {
      wvalue(objectToEncode).w(">\n");
      indent++;
      for (int i=0; i<slots.length; ++i) encodeSlot(slots[i]);
      indent--; indent(indent); w("</p>\n");
    }
    else wvalue(objectToEncode).w("/>\n");
  }

  private XmlEncoder wname(String name) throws IOException
  {
    w(" n=\"").w(name).w('"');
    return this;
  }
    
  private XmlEncoder wtype(XmlSupport objectToEncode) throws IOException
  {
    w(" t=\"").w(objectToEncode.getType()).w('"');
    return this;
  }
  
  private XmlEncoder wvalue(XmlSupport objectToEncode) throws IOException
  {
    String v = objectToEncode.encodeToString();
    // A null value string leaves out v, which the decoder then receives as null. Values go through
    // safe(), while names and types go through w().
    if (v != null) w(" v=\"").safe(v).w('"');
    return this;
  }

  /**
   * Escapes < > ; : = @ ? and % as %XX with uppercase hex, so "a:b" becomes "a%3Ab". Escaping '%'
   * itself keeps decoding unambiguous.
   */
  public static String encodeXmlString(String s)
  {
    if (s != null && s.length() > 0)
    {
      StringBuffer b = new StringBuffer(s.length() + 10);
      char[] arry = s.toCharArray();

      for (int i = 0; i < arry.length; ++i)
      {
        switch (arry[i])
        {
          case '<': 
            b.append("%3C");
            break;
          case '>': 
            b.append("%3E");
            break;
          case ';':
            b.append("%3B");
            break;
          case ':':
            b.append("%3A");
            break;
          case '=':
            b.append("%3D");
            break;
          case '@':
            b.append("%40");
            break;
          case '?':
            b.append("%3F");
            break;
          case '%':
            b.append("%25");
            break;
          default:
            b.append(arry[i]);
        }

      }
      return b.toString();
    }
    else return "%00";
  }

  /**
   * Turns each %XX with uppercase hex digits back into one character, and %00 into nothing. A '%'
   * without two valid digits after it, as in "%zz", is kept as is, and the characters after it are
   * read normally.
   */
  public static String decodeXmlString(String str)
  {
    StringBuffer s = new StringBuffer(str.length() + 10);
    char[] arry = str.toCharArray();

    for (int i = 0; i < arry.length; ++i)
    {
      if (arry[i] == '%')
      {
        int j = i;
        int c = 0;

        try
        {
          c = ((fromHex(arry[++i]) * 16) | fromHex(arry[++i]));
          if (c == 0) s.append("");
          else s.append((char) c);
        } catch (IllegalArgumentException e)
        {
          i = j; // reset i to original position
          s.append(arry[i]);
        }

      } else
        s.append(arry[i]);
    }
    return s.toString();
  }

  private static int fromHex(char c)
  {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F')
      return c - 'A' + 10;
    throw new IllegalArgumentException("Invalid hex character: " + c);
  }


  /**
   * Escapes space, '%', '=' and '&' as %XX sequences.
   */
  public static String encodeUrl(String source)
  {
    // For example, "a b=c" becomes "a%20b%3Dc", which decodeUrl reverses.
    StringBuffer s = new StringBuffer(source.length()+10);
    char[] arry = source.toCharArray();

    for(int i=0; i<arry.length; ++i)
    {
      switch(arry[i]) {
        case ' ':
          s.append("%20");
          break;
        case '%':
          s.append("%25");
          break;
        case '=':
          s.append("%3D");
          break;
        case '&':
          s.append("%26");
          break;
        default:
          s.append(arry[i]);
          break;
      }

    }
    return s.toString();
  }


  /**
   * The current nesting depth. encodeValue raises it around each child list and lowers it
   * afterwards.
   */
  protected int indent = 0;
  
}
