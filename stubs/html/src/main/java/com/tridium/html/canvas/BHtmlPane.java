// Stands in for a part this project does not ship: the HTML canvas of the module "html".
package com.tridium.html.canvas;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BScrollPane;

/**
 * BHtmlPane shows an HTML canvas in a scroll pane.
 */
public class BHtmlPane
  extends BScrollPane
{
  public BHtmlPane()
  {
    this("", null);
  }

  public BHtmlPane(String html)
  {
    this(html, null);
  }

  public BHtmlPane(String html, HtmlController controller)
  {
    super(new BHtmlCanvas(html, controller));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHtmlPane.class);
}
