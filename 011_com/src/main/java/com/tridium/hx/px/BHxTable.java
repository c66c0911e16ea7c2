/*
 * Renders a BTable's model as an HTML table, with a header row of column names and one row per
 * model row, each cell escaped through safe. write(op) produces a full-width table. write(x, y,
 * op) sizes the table to the given values, pads the cells and adds touch scrolling, and writes one
 * empty filler row when the model has no rows. The update methods send script that replaces the
 * contents of the table's parent element with freshly written markup, so each update rewrites the
 * whole table.
 */
package com.tridium.hx.px;

import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

public class BHxTable
  extends BHxPxWidget
{

  ///////////////////////////////////////////////////////////////
  // BHxTable
  ///////////////////////////////////////////////////////////////

  protected BHxTable() {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxTable.class);
  public static final BHxTable INSTANCE = new BHxTable();


  public void write(HxOp op) throws Exception
  {
    // The op's object must be a BTable.
    TableModel model = ((BTable) op.get()).getModel();
    HtmlWriter out = op.getHtmlWriter();

    // The id is the scoped "data" name that the update methods use to find this table.
    out.w("<table")
      .w(" id='").w(op.scope("data")).w("'")
      .w(" width='100%'")
      .w(" cellspacing='0'")
      .w(" cellpadding='0'")
      .w(" class='table'")
      .w(">");

    // begin row
    out.w("<tr>");
    for(int c = 0; c < model.getColumnCount(); c++)
    {
      out.w("<th>");
      out.safe(model.getColumnName(c));
      out.w("</th>");
    }
    out.w("</tr>");

    // write out each cell
    for(int r = 0; r < model.getRowCount(); r++)
    {
      // begin row
      out.w("<tr>");

      for(int c = 0; c < model.getColumnCount(); c++)
      {
        // write out cell
        Object val = model.getValueAt(r, c);

        // The last column gets width 100% so that it takes up the spare width.
        if(c == model.getColumnCount() - 1)
        {
          out.w("<td width='100%'>");
          // String.valueOf writes a null cell as the text "null".
          out.safe(String.valueOf(val));
          out.w("</td>");
        }
        else
        {
          out.w("<td>");
          out.safe(String.valueOf(val));
          out.w("</td>");
        }
      }

      // end row
      out.w("</tr>");
    }

    // end table
    out.w("</table>");
  }


  public void write(int x, int y, HxOp op) throws Exception
  {
    // Touch scrolling is registered before any table markup is written.
    HxUtil.addTouchScroll(op.getPath(), op);

    TableModel model = ((BTable) op.get()).getModel();
    HtmlWriter out = op.getHtmlWriter();

    // y is written as the table's height and x as its width.
    out.w("<table")
      .w(" id='").w(op.scope("data")).w("'")
      .w(" height='").w(y).w("'")
      .w(" width='").w(x).w("'")
      .w(" cellspacing='0'")
      .w(" cellpadding='0'")
      .w(" class='table'")
      .w(">");

    // begin row
    out.w("<tr>");
    for(int c = 0; c < model.getColumnCount(); c++)
    {
      out.w("<th>");
      out.safe(model.getColumnName(c));
      out.w("</th>");
    }
    out.w("</tr>");

    // write out each cell
    if(model.getRowCount() > 0)
    {
      for(int r = 0; r < model.getRowCount(); r++)
      {
        // begin row
        out.w("<tr>");

        for(int c = 0; c < model.getColumnCount(); c++)
        {
          // write out cell
          Object val = model.getValueAt(r, c);

          if(c == model.getColumnCount() - 1)
          {
            out.w("<td valign='middle' style='overflow: hidden; padding: 0px 3px;' width='100%'>");
            out.safe(String.valueOf(val));
            out.w("</td>");
          }
          else
          {
            out.w("<td valign='middle' style='overflow: hidden; padding: 0px 3px;' >");
            out.safe(String.valueOf(val));
            out.w("</td>");
          }
        }

        // end row
        out.w("</tr>");
      }
    }
    else
    {
      // begin row
      out.w("<tr>");

      // With no rows, a single empty row of height 100% is written with one cell per column, and
      // the last cell is also 100% wide.
      for(int c = 0; c < model.getColumnCount(); c++)
      {
        // write out cell
        if(c == model.getColumnCount() - 1)
          out.w("<td valign='middle' style='overflow: hidden; padding: 0px 3px;' height='100%' width='100%'></td>");
        else
          out.w("<td valign='middle' style='overflow: hidden; padding: 0px 3px;' height='100%'></td>");
      }

      // end row
      out.w("</tr>");
    }

    // end table
    out.w("</table>");
  }


  public void update(HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    // get table elem
    out.w("var elem = document.getElementById('").w(op.scope("data")).w("');");

    // replace body of containing element
    out.w("elem.parentNode.innerHTML = \"");
    // The written markup replaces the parent's whole contents, not just the table element.
    write(op);
    out.w("\";");
  }

  public void update(int x, int y, boolean changed, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    // get table elem
    out.w("var elem = document.getElementById('").w(op.scope("data")).w("');");

    // replace body of containing element
    out.w("elem.parentNode.innerHTML = \"");
    write(x, y, op);
    out.w("\";");

    // let the widget scroll its overflowing content
    PropertiesCollection styleProps = new PropertiesCollection.Styles();
    // This style is written after the replacement script.
    styleProps.add("overflow", "auto");
    styleProps.write(op);
  }
}
