/*
 * Shows a bajadoc file as rendered HTML inside a workbench view. On each load the file is parsed
 * into a Doc, compiled to an HTML string and put into a new HTML pane, which replaces the view's
 * previous content. Links in that pane go through a controller bound to the shell and its active
 * ord.
 */
package com.tridium.help.bajadoc.ui;

import com.tridium.help.bajadoc.Doc;
import com.tridium.help.bajadoc.html.HtmlCompiler;
import com.tridium.help.bajadoc.parser.BajadocParser;
import com.tridium.html.canvas.BHtmlPane;
import com.tridium.html.canvas.HtmlController;

import java.io.StringWriter;

import javax.baja.file.BIFile;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BWbView;

/**
 * BHtmlViewer displays a bajadoc file compiled to HTML.
 */
public class BHtmlViewer
  extends BWbView
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHtmlViewer.class);
  @Override
  public Type getType() { return TYPE; }

  @Override
  protected void doLoadValue(BObject obj, Context cx)
    throws Exception
  {
    // The loaded object must be a file; any other value fails the cast, and the exception leaves
    // this method through its throws clause.
    BIFile file = (BIFile)obj;
    Doc doc = new BajadocParser().parse(file.getInputStream());
    StringWriter out = new StringWriter();
    HtmlCompiler.compile(out, doc, true);
    out.flush();

    // The controller gets the shell's active ord, which gives the page context for its links.
    BHtmlPane html = new BHtmlPane(out.toString(), new HtmlController(getWbShell(), getWbShell().getActiveOrd()));
    setContent(html);
  }

}
