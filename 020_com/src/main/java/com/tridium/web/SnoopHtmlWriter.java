package com.tridium.web;

import com.tridium.util.Href2Ord;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;
import javax.baja.xml.XInputStreamReader;

/**
 * SnoopHtmlWriter snoops on HTML documents to replace all
 * the "href" and "url()" URL strings with their
 * equivalent URIs.
 *
 */
public class SnoopHtmlWriter
  extends HtmlWriter
{

////////////////////////////////////////////////////////////////
// Overload abstract write methods
////////////////////////////////////////////////////////////////
  public void print(String s) { write(s, 0, s.length()); }

  /**
   * Every write path funnels into write(int), so the snooping state machine sees each character
   * once.
   */
  public void write(char[] buf) { write(buf, 0, buf.length); }
  public void write(char[] buf, int off, int len) { for(int i=0; i<len; ++i) write(buf[off+i]); }
  
  public void write(String s) { write(s, 0, s.length()); }
  public void write(String s, int off, int len) { for(int i=0; i<len; ++i) write(s.charAt(off+i)); }

////////////////////////////////////////////////////////////////
// Pipe
////////////////////////////////////////////////////////////////


  /**
   * Pipe an HTML document to a writer while translating
   * the HREF strings to URIs.  The documents character
   * encoding may be changed as a result of the processing.
   */
  public static void pipe(WebOp op, InputStream in, Writer out) 
    throws IOException
  {
    // XInputStreamReader decodes the input's encoding; the output is written as characters, so the
    // encoding can change.
    Reader             reader = new XInputStreamReader(in);                         
    SnoopHtmlWriter    writer = new SnoopHtmlWriter(op, out);
    
    // stream the data
    final int bufsize = 4096;
    char[] buf = new char[bufsize];
    int numChars;
    // Reads until end of stream; a zero-length read just loops.
    while((numChars=reader.read(buf, 0, bufsize)) >= 0)
    {
      writer.write(buf, 0, numChars);
    }
    writer.flush();
  }

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  /**
   * Write a character.
   */
  public void write(int ch)
  {
    // stop translating once the "@nosnoop" marker has been written
    if (!cancelTranslation && c0=='@' && c1=='n' && c2=='o' && c3=='s' && c4=='n' && c5=='o' && c6=='o' && c7=='p')
      cancelTranslation = true;
    // Once "@nosnoop" has passed, the rest of the document is copied without translation.
    if (!cancelTranslation)
    {

      // enter element tag <xxx
      if (ch == '<') enterElementTag();

      // exit element tag >
      else if (ch == '>') exitElementTag();

      // enter attribute value "xxx
      else if (translateOnQuote && (ch == '"' || ch == '\''))  enterTranslation(ch);

      // we are collecting content when in translation mode
      else if (inTranslation)
      {
        // Characters inside a url or attribute value are held back, not written, until the closing
        // character.
        if (ch != translateClose) { buf.append((char)ch); return; }
        exitTranslation();
      }

      // Lowercased sliding window of the last eight characters, used to spot src, href, url( and
      // the nosnoop marker.
      c0 = c1; c1 = c2; c2 = c3; c3 = c4; c4 = c5; c5 = c6; c6 = c7; c7 = TextUtil.toLowerCase((char)ch);
      if (inElement)
      {
        // Inside a tag, the next quote after "src" or "href" starts a translated value.
        if      (c5=='s'&&c6=='r'&&c7=='c')      { translateOnQuote = true; }
        else if (c4=='h'&&c5=='r'&&c6=='e'&&c7=='f') { translateOnQuote = true; }
      }
      // For url( with no quote, translation ends at ')' and the first character is kept in the
      // buffer.
      if (c3=='u'&&c4=='r'&&c5=='l'&&c6=='(')
      {
        if (c7 == '"' || c7 == '\'' ) enterTranslation(c7);
        else                          { enterTranslation(')'); buf.append((char)ch); return; }
      }

    }

    // output basic character
    try { out.write(ch); } 
    catch (IOException e) { setError(); }
  }

  private final void enterElementTag()
  {
    inElement = true;
    inTranslation = false;
    translateOnQuote = false;
  }

  private final void exitElementTag()
  {
    inElement = false;
    inTranslation = false;
    translateOnQuote = false;
  }

  private final void enterTranslation(int close)
  {
    inTranslation = true;
    translateOnQuote = false;
    translateClose = close;
    buf.setLength(0);
  }

  private final void exitTranslation()
  {
    inTranslation = false;
    // The window is cleared so the translated text cannot retrigger a keyword match.
    c0 = c1 = c2 = c3 = c4 = c5 = c6 = c7 = 0;

    String href = buf.toString();
    // A tunnel prefix is kept as is and only the rest is mapped to a URI.
    String prefix = WebUtil.parseTunnelPrefix(href);
    href = hrefToUri(href.substring(prefix.length()));
    href = prefix + href;

    try
    { for (int i=0, len=href.length(); i<len; ++i) out.write(href.charAt(i)); }
    catch (IOException e) { setError(); }
  }

////////////////////////////////////////////////////////////////
// Ord Translation
////////////////////////////////////////////////////////////////

  /**
   * Convert the specified href attribute value into
   * a URI.  This method leaves absolute URLs alone.
   */
  public String hrefToUri(String href)
  {                                  
    try
    {
      // leave hash jump alone
      if (href.startsWith("#")) return href;

      // leave complete network Ords alone 
      if (href.startsWith("http:") || href.startsWith("https:")) return href;

      // leave complete network Ords alone 
      if (href.startsWith("ftp:")) return href;

      // leave javascript: alone
      if (href.startsWith("javascript:")) return href;                                                           

      // leave mailto: alone
      if (href.startsWith("mailto:")) return href;                                                           
                       
      // leave login alone
      if (href.equals("/login") || href.equals("/logout")) return href;

      // leave any href that exactly matches a servlet url pattern
      if (isServlet(href)) return href;                                                           

      // check if we need to create Href2Ord
      if (href2Ord == null) href2Ord = new Href2Ord(op.getOrd());

      // map to ord, and convert to absolute uri
      return op.toUri(href2Ord.hrefToOrd(href));
    }
    catch (Exception e)
    {
      // On failure the original href is written unchanged.
      e.printStackTrace();
      return href;
    }
  }

  /**
   * Is the specified href relative to an existing servlet.
   */
  public boolean isServlet(String href)
  {
    try 
    { 
      // check if we need to lookup all the servlets
      if (servlets == null) servlets = ((BWebService)Sys.getService(BWebService.TYPE)).getServlets();

      // search each configured servlet to see if we match
      for (int i=0; i<servlets.length; ++i)
      {
        // check if this servlet path is same as href start
        String servletPath = "/" + servlets[i].getServletName();
        if (!href.startsWith(servletPath)) continue;

        // if the href is exactly matches that is great
        int pathLen = servletPath.length();
        if (href.length() == pathLen) return true;

        // The prefix must end at a path boundary, so "/foo" does not match "/foobar".
        switch(href.charAt(pathLen))
        {
          // the '/' is our key, but others characters like '#' can make this work
          case '/':
          case ';':
          case '#': 
          case '?': return true;
        }
      }
    }
    catch (ServiceNotFoundException e) { }
    return false;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  WebOp op;                                                           // current web operation
  /**
   * Holds the last eight characters, oldest in c0, newest in c7.
   */
  int c0, c1, c2, c3, c4, c5, c6, c7;                                 // buffer for last 8 chars
  boolean inElement, translateOnQuote, inTranslation, cancelTranslation;  // flags
  int translateClose;                                                 // char to close translation
  StringBuffer buf;                                                   // href/url buffer
  Href2Ord href2Ord;                                                  // lazy initialized
  BWebServlet[] servlets;                                             // lazy initialized

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public SnoopHtmlWriter(WebOp op, Writer out)
  {
    super(out);
    this.op = op;
    this.buf = new StringBuffer();
  }

}
