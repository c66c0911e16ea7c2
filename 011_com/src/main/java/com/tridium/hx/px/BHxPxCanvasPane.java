/*
 * Renders a canvas pane as a single div for its view. Update styles that div with the view's width
 * and height and positions it relatively inside the pane according to the pane's alignment. The
 * pane background is written to the widget's own element.
 */
package com.tridium.hx.px;

import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BCanvasPane;

public class BHxPxCanvasPane extends BHxPxWidget
{
  public void write(int width, int height, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div ").attr("id",op.scope("view")).w("></div>");
  }

  public void update(int width, int height, boolean isParentVisible, HxOp op) throws Exception
  {
    BCanvasPane pane = (BCanvasPane)op.get();

    PropertiesCollection paneStyle = new PropertiesCollection.Styles();
    PropertiesCollection viewStyle = new PropertiesCollection.Styles();

    HxUtil.makeBackground(pane.getBackground(), null, paneStyle, op);

    viewStyle.add("width", ((int)pane.getViewSize().width())+"px");
    viewStyle.add("height", ((int)pane.getViewSize().height())+"px");
    viewStyle.add("position", "relative");

    // Centre alignment offsets by half the spare space. A 300px-tall pane with a 200px view gives
    // top 50px, and the bottom alignment gives 100px. An alignment outside these three cases sets
    // no offset.
    if (pane.getValign().equals(BValign.top))
      viewStyle.add("top", "0px");

    else if (pane.getValign().equals(BValign.center))
      viewStyle.add("top", ((int)((pane.getHeight()-pane.getViewSize().height())/2))+"px");

    else if (pane.getValign().equals(BValign.bottom))
      viewStyle.add("top", (pane.getHeight()-pane.getViewSize().height())+"px");

    // The horizontal offset follows the same rule as the vertical one: left 0, centre half the
    // spare width, right all of it.
    if (pane.getHalign().equals(BHalign.left))
      viewStyle.add("left", "0px");

    else if (pane.getHalign().equals(BHalign.center))
      viewStyle.add("left", (((int)((pane.getWidth()-pane.getViewSize().width())/2)))+"px");

    else if (pane.getHalign().equals(BHalign.right))
      viewStyle.add("left", (pane.getWidth()-pane.getViewSize().width())+"px");

    paneStyle.write(op);
    viewStyle.write(op.scope("view"), op);
  }

  public Type getType() { return TYPE; }
  public static final BHxPxCanvasPane INSTANCE = new BHxPxCanvasPane();
  public static final Type TYPE = Sys.loadType(BHxPxCanvasPane.class);
  protected BHxPxCanvasPane() {}
}
