/*
 * Renders a border pane as a one-column HTML table: a padding row above a border cell. Update then
 * styles those elements by scoped id from the BBorderPane that op holds. Write must run first, so
 * that the "table", "padding1" and "border" ids exist when update targets them. Fill, border and
 * padding go on the border cell. Margin and the computed pixel size go on the table. When a label
 * is present, the padding row is sized from it.
 */
package com.tridium.hx.px;

import javax.baja.gx.Point;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;

public class BHxPxBorderPane extends BHxPxWidget
{
  public void write(int width, int height, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    out.w("<table ").attr("id",op.scope("table")).w(" cellspacing='0' cellpadding='0' border='0' width='100%' height='100%'>");
    out.w("<tr><td ").attr("id",op.scope("padding1")).w("></td></tr>");
    out.w("<tr><td ").attr("id",op.scope("border")).w(">&nbsp;</td></tr>");
    out.w("</table>");
  }

  public void update(int width, int height, boolean isParentVisible, HxOp op) throws Exception
  {
    BBorderPane pane = (BBorderPane)op.get();

    PropertiesCollection paneStyle = new PropertiesCollection.Styles();
    PropertiesCollection tableStyle = new PropertiesCollection.Styles();
    PropertiesCollection borderStyle = new PropertiesCollection.Styles();
    PropertiesCollection paddingStyle = new PropertiesCollection.Styles();

    // No fallback brush is passed, so the border cell gets a background only from the pane's own
    // fill.
    HxUtil.makeBackground(pane.getFill(), null, borderStyle, op);

    HxUtil.makeBorder(pane.getBorder(), borderStyle);
    HxUtil.makePadding(pane.getPadding(), borderStyle);

    HxUtil.makeMargin(pane.getMargin(), tableStyle);

    // The size comes from the pane's corners in its parent's coordinates, minus the margins. For
    // example, a 200x80 pane with 5px margins on every side gives a 190px by 70px table.
    Point topLeft =  new Point(0, 0);
    Point bottomRight =  new Point(pane.getWidth(), pane.getHeight());

    if (pane.getParent() != null)
    {
      topLeft = ((BWidget)pane.getParent()).translateFromChild(pane, topLeft);
      bottomRight = ((BWidget)pane.getParent()).translateFromChild(pane, bottomRight);
    }
    else
    {
      // With no parent, both corners are shifted down by 100. The shift cancels out when height is
      // taken as a difference, so the table height is still the pane height minus margins.
      topLeft =  new Point(0, 100);
      bottomRight =  new Point(pane.getWidth(), 100+pane.getHeight());
    }

    tableStyle.add("width", ((int)(bottomRight.x-topLeft.x -(pane.getMargin().left+pane.getMargin().right)))+"px");
    tableStyle.add("height", ((int)(bottomRight.y-topLeft.y -(pane.getMargin().top+pane.getMargin().bottom)))+"px");

    BWidget label = pane.getLabel();
    // The label's bottom-right corner is taken in pane coordinates, and the top padding row gets
    // half its y. A 20px-tall label at y=0 gives a 10px row, so the border starts at the label's
    // midline. Without a label, the border cell fills the full height instead.
    if (!(label instanceof BNullWidget))
    {
      label.layout();
      Point p = pane.translateFromChild(label, new Point(label.getWidth(), label.getHeight()));
      paddingStyle.add("height", ((int)(p.y/2))+"px");
    }
    else
      borderStyle.add("height", "100%");

    borderStyle.write(op.scope("border"), op);
    paneStyle.write(op.getPath(), op);
    paddingStyle.write(op.scope("padding1"), op);
    paddingStyle.write(op.scope("border"), op);
    tableStyle.write(op.scope("table"), op);
  }

  public Type getType() { return TYPE; }
  public static final BHxPxBorderPane INSTANCE = new BHxPxBorderPane();
  public static final Type TYPE = Sys.loadType(BHxPxBorderPane.class);
  protected BHxPxBorderPane() {}
}
