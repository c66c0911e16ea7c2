/*
 * Collects name/value pairs in insertion order and writes them into a page as a px.setProperties,
 * px.setStyle or px.setEvents JavaScript call for a given path. Names added through the Unsafe
 * methods are written URL-encoded with a decode flag set; all other names go through
 * HxUtil.encodeText. The Styles and Events subclasses change only the JavaScript function name and
 * share doWrite for the array of entries. Turning snoop off puts a noSnoop marker comment in front
 * of the call.
 */
package javax.baja.hx;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaRuntimeException;

public abstract class PropertiesCollection
{

  public static class Properties extends PropertiesCollection {}
  public static class Styles extends PropertiesCollection
  {
    public void write(String path, HxOp op) throws IOException
    {
      if (properties.isEmpty())
        return;

      HtmlWriter out = op.getHtmlWriter();
      if (!snoop)
        out.w("/* @noSnoop */");

        out.w("px.setStyle('").w(path).w("',").w(doWrite()).w(");\n");
    }
  }
  public static class Events extends PropertiesCollection
  {
    public void write(String path, HxOp op) throws IOException
    {
      if (properties.isEmpty())
        return;

      HtmlWriter out = op.getHtmlWriter();
      if (!snoop)
        out.w("/* @noSnoop */");

        out.w("px.setEvents('").w(path).w("',").w(doWrite()).w(");\n");
    }
  }

  private void init()
  {
    properties = new LinkedHashMap();
    unsafeProperties = new LinkedHashSet();
    snoop = true;
  }
  
  public PropertiesCollection()
  {
    init();
  }
  
  ////////////////////////////////////////////////////////////////
  // Operations
  ////////////////////////////////////////////////////////////////
  
  public void add(String name, String value)
  {
    // A value equal to the stored one leaves the map unchanged; a null value throws
    // NullPointerException from equals.
    if (!value.equals(properties.get(name)))
      properties.put(name, value);
  }

  public void addUnsafe(String name, String value)
  {
    if (!value.equals(properties.get(name)))
      properties.put(name, value);
    // The name is marked unsafe even when the value did not change, and it stays marked if it is
    // later set through add.
    unsafeProperties.add(name);
  }

  public void setSnoopEnabled(boolean enabled) { this.snoop = enabled; }

  /**
   * Copies through add, so names that are unsafe in props are not marked unsafe here.
   */
  public void add(PropertiesCollection props)
  {
    Object[] keys = props.properties.keySet().toArray();

    for (int i = 0; i < keys.length; i++)
    {
      String name = (String) keys[i];
      String value = (String) props.properties.get(name);

      add(name,value);
    }
  }

  public String get(String name) { return (String) properties.get(name); }

  public void append(String name, String value)
  {
    // The new text follows the old one after a space, so "a" then "b" gives "a b".
    if (properties.containsKey(name))
      properties.put(name, properties.get(name) + " " + value);
    else
      add(name, value);
  }

  public void appendUnsafe(String name, String value)
  {
    if (properties.containsKey(name))
    {
      properties.put(name, properties.get(name) + " " + value);
      // Appending unsafe text marks the whole joined value as unsafe.
      unsafeProperties.add(name);
    }
    else
      addUnsafe(name, value);
  }

  public void write(HxOp op) throws IOException
  {
    write(op.getPath(), op);
  }

  public void write(String path, HxOp op) throws IOException
  {
    // An empty collection writes nothing at all.
    if (properties.isEmpty())
      return;
            
    HtmlWriter out = op.getHtmlWriter();

    if (!snoop)
      out.w("/* @noSnoop */");

      out.w("px.setProperties('").w(path).w("',").w(doWrite()).w(");\n");

  }

  /**
   * Builds an array such as [{"key":"color","value":"red","decode":false}] in insertion order.
   */
  protected String doWrite()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    Object[] keys = properties.keySet().toArray();
    for (int i = 0; i < keys.length; i++)
    {
      try
      {
        if (i > 0) sb.append(",");
        String name = (String) keys[i];
        String value = (String) properties.get(name);
        String valueStr;
        boolean decode;
        if (unsafeProperties.contains(name))
        {
          valueStr = URLEncoder.encode(value, "UTF-8");
          // URLEncoder turns spaces into '+', which percent-decoding would not restore, so "a b"
          // is written as "a%20b".
          valueStr = TextUtil.replace(valueStr, "+", "%20");
          decode = true;
        }
        else
        {
          valueStr = HxUtil.encodeText(value);
          decode = false;
        }

        sb.append("{").
            append("\"key\":\"").append(name).append("\",").
            append("\"value\":\"").append(valueStr).append("\",").
            append("\"decode\":").append(decode).append("}");
      }
      catch (Exception e)
      {
        // Any encoding failure aborts the whole write as a runtime exception.
        throw new BajaRuntimeException("Unable to encode HxPx property value.", e);
      }
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Produces "name: value;" pairs; the unsafe flags are ignored, and an entry that fails to encode
   * is printed and skipped.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    Object[] keys = properties.keySet().toArray();
    for (int i = 0; i < keys.length; i++)
    {
      try
      {
        String name = (String) keys[i];
        String value = (String) properties.get(name);

        sb.append(name).append(": ").append(HxUtil.encodeText(value)).append(";");
      }
      catch (Exception e) { e.printStackTrace(); }
    }

    return sb.toString();
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
    
  LinkedHashMap properties;
  /**
   * Names whose values doWrite URL-encodes and flags for decoding.
   */
  HashSet unsafeProperties;
  boolean snoop;
}
