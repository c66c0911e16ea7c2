/*
 * Copies template text from a reader to an HtmlWriter character by character and replaces each
 * <server>key</server> block with whatever the TemplateCallback writes for that key. generate
 * buffers each '<' ... '>' run so that it can tell a server tag from ordinary markup, and
 * processServerTag then reads the key and skips the closing tag. makeReader builds the input
 * reader, choosing a charset from a leading byte order mark.
 */
package com.tridium.eas.web;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.baja.io.HtmlWriter;

public class Template
{
///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////
  public Template(HtmlWriter out, BufferedReader in, TemplateCallback cb)
  {
    this.out = out;
    this.in = in;
    this.cb = cb;
  }
  
///////////////////////////////////////////////////////////////////////////
// Generate
///////////////////////////////////////////////////////////////////////////
  public void generate() throws IOException
  {
    generate(null);
  }

  public void generate(Object value) throws IOException
  {
    char[] buf = new char[1024];
    int len = 0;
    boolean inTag = false;

    int ch;
    // Reading stops at end of stream (-1) and also at a NUL character, because both fail the > 0
    // test.
    while((ch=in.read()) > 0)
    {
      if (!inTag)
      {
        if (ch == '<')
        {
          // beginning of tag
          inTag = true;
          len = 0;
          buf[len++] = (char)ch;
        }
        else
        {
          // regular data
          out.write(ch);
        }

        continue;
      }

      // A run that reaches 1023 characters without a '>' is flushed as it stands, so the
      // 1024-character buffer cannot overflow.
      if (ch == '>' || len >= buf.length-1)
      {
        buf[len++] = (char)ch;
        String s = new String(buf, 0, len);

        // Only the exact text <server>, in any letter case, starts a substitution; any other tag
        // is written out unchanged.
        if (s.equalsIgnoreCase("<server>"))
          processServerTag(value);
        else
          out.write(buf, 0, len);

        inTag = false;
        continue;
      }

      buf[len++] = (char)ch;
    }
    
  }

  /**
   * For "<server>title</server>" the key "title" is gathered up to the next '<', passed to the
   * callback, and then "/server>" is skipped up to and including its '>'.
   */
  private void processServerTag(Object value) throws IOException
  {
    char[] buf = new char[1024];
    int len = 0;

    int ch;
    while((ch=in.read()) > 0)
    {
      if (ch == '<')
      {
        String key = new String(buf, 0, len);
        cb.insert(out, key, value);
        break;
      }

      buf[len++] = (char)ch;
    }

    while((ch=in.read()) > 0)
      if (ch == '>') break;
  }


///////////////////////////////////////////////////////////////////////////
// Static methods
///////////////////////////////////////////////////////////////////////////
  public static Reader makeReader(InputStream in) throws IOException
  {
    // mark and reset need a stream that supports them, so the input is wrapped when it does not.
    if (!in.markSupported()) in = new BufferedInputStream(in);
    in.mark(4);
    int b0 = in.read();
    // FF FE selects little-endian UTF-16, FE FF big-endian UTF-16 and EF BB BF UTF-8; a matched
    // mark stays consumed, so text starts after it.
    if (b0 == 0xff || b0 == 0xfe || b0 == 0xef)
    {
      if (b0 == 0xff)
      {
        // A partial match is undone with reset, and the platform default charset is used.
        if (in.read() != 0xfe) {  in.reset(); return new InputStreamReader(in); }
        return new InputStreamReader(in, "UnicodeLittleUnmarked");
      }
      else if (b0 == 0xfe)
      {
        if (in.read() != 0xff) {  in.reset(); return new InputStreamReader(in); }
        return new InputStreamReader(in, "UnicodeBigUnmarked");
      }
      else  // b0 == 0xef
      {
        if (in.read() != 0xbb) {  in.reset(); return new InputStreamReader(in); }
        if (in.read() != 0xbf) {  in.reset(); return new InputStreamReader(in); }
        return new InputStreamReader(in, "UTF8");
      }
    }
    in.reset();
    return new InputStreamReader(in);
  }

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////
  private HtmlWriter out;
  private BufferedReader in;
  private TemplateCallback cb;
}
