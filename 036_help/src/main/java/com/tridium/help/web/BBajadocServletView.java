package com.tridium.help.web;

import com.tridium.help.bajadoc.Doc;
import com.tridium.help.bajadoc.html.HtmlCompiler;
import com.tridium.help.bajadoc.parser.BajadocParser;

import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BServletView;
import javax.baja.web.WebOp;

/**
 * Servlet for web rendering of a bajadoc file (in .bajadoc XML format)
 */
public class BBajadocServletView
  extends BServletView
{                       
  /**
   * Singleton instance.
   */
  public static final BBajadocServletView INSTANCE = new BBajadocServletView();

  public static final Type TYPE = Sys.loadType(BBajadocServletView.class);

  public Type getType() { return TYPE; }

  protected BBajadocServletView() {}
  
  /**
   * Parse the bajadoc file and render it as HTML.
   */
  public void doGet(WebOp op)
    throws Exception
  {
    InputStream in = null;
    Doc doc = null;
    
    try
    {
      in  = ((BIFile)op.get()).getInputStream();            
      doc = new BajadocParser().parse(in); 
    }
    finally
    {
      // The stream is closed before rendering, even when parsing throws, so a parse failure never
      // reaches the response writing below.
      if(in != null) in.close();
    }

    // The content type is set before the HTML writer is obtained and written to.
    op.setContentType("text/html");

    // The object being viewed must be a BIFile, or the cast above throws.
    HtmlCompiler.compile(op.getHtmlWriter(), doc, true); 

  }
}
