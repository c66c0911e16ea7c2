/*
 * Writes single td elements for Table and reads data from the model that Table.write sets through
 * the package-private setModel. Subclasses override the write methods to change the markup. The
 * last column in header and body rows gets width='100%' so it takes the spare width. Model text is
 * written with out.safe.
 */
package com.tridium.hx.table;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;

public class TableRenderer
{

//////////////////////////////////////////////////////////////////////////
// Public
//////////////////////////////////////////////////////////////////////////

  public void writeHeader(int col, HxOp op)
    throws Exception
  {
    int columnCount = getModel().getColumnCount();
    HtmlWriter out = op.getHtmlWriter();

    out.w("<td ");
    // Only the last column stretches: with 3 columns that is col 2.
    if (col==columnCount-1)
      out.w("width='100%' ");
    out.attr("class", "tableHeader").w(">");
    out.safe(getModel().getColumnName(col, op));
    out.w("</td>");
  }

  public void writeGroup(int group, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    out.w("<td");
    // The colspan covers every column, so a group row spans the full table width.
    out.attr(" colspan", getModel().getColumnCount());
    out.attr(" class", "tableGroup").w(">");
    out.safe(getModel().getGroupName(group, op));
    out.w("</td>");
  }

  public void writeCell(int group, int row, int col, HxOp op)
    throws Exception
  {
    Object value = model.getValueAt(group, row, col, op);

    TableModel model = getModel();
    int rowCount = model.getRowCount(0);
    int columnCount = model.getColumnCount();

    // Every body cell gets the horizontal grid class, and all but the last column also get
    // tableVgrid: with 3 columns, cols 0 and 1 do.
    String cls = "tableCell tableHgrid";  // always set hgrid
    if (col<columnCount-1) cls += " tableVgrid";

    HtmlWriter out = op.getHtmlWriter();

    out.w("<td ");
    if (col==columnCount-1)
      out.w("width='100%' ");
    out.attr("class", cls).w(">");
    writeCellValue(value, row, col, op);
    out.w("</td>");
  }

  public void writeCellValue(Object value, int row, int col, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // String.valueOf gives "null" for a null value. An empty string is written as a non-breaking
    // space, so the td is not left empty.
    String s = String.valueOf(value);
    if (s != null && s.length() == 0)
      out.w("&nbsp;");
    else
      out.safe(s);
  }

//////////////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////////////////

  public TableModel getModel() { return model; }
  /**
   * Package-private, so within this package the model is set by Table.write; getModel returns null
   * before that.
   */
  void setModel(TableModel model) { this.model = model; }
  private TableModel model;
}
