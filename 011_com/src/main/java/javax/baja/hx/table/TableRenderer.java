/*
 * Writes the td cells of a Table's header, group and data rows; the caller writes the surrounding
 * tr tags. It reads from the model that Table assigns through the package-private setModel, so it
 * has no model until a Table writes with it. Names and values pass through the writer's safe
 * method.
 */
package javax.baja.hx.table;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;

/**
 * TableRenderer writes the HTML for the header, group and cell
 * elements of a Table.
 */
public class TableRenderer
{

  public void writeHeader(int col, HxOp op)
    throws Exception
  {
    int cols = getModel().getColumnCount();
    HtmlWriter w = op.getHtmlWriter();
    w.w("<td ");
    // Only the last column gets width 100%, so it takes up the spare width. With 3 columns, only
    // column 2 gets it.
    if (col == cols-1) w.w("width='100%' ");
    w.attr("class", "tableHeader").w(">");
    w.safe(getModel().getColumnName(col, op));
    w.w("</td>");
  }

  public void writeGroup(int group, HxOp op)
    throws Exception
  {
    HtmlWriter w = op.getHtmlWriter();
    w.w("<td");
    // Spanning the column count lets one group name fill the whole row.
    w.attr(" colspan", getModel().getColumnCount());
    w.attr(" class", "tableGroup").w(">");
    w.safe(getModel().getGroupName(group, op));
    w.w("</td>");
  }

  public void writeCell(int group, int row, int col, HxOp op)
    throws Exception
  {
    Object val = this.model.getValueAt(group, row, col, op);

    TableModel mod = getModel();
    mod.getRowCount(group);
    int cols = mod.getColumnCount();
    String style = "tableCell tableHgrid";
    // Every cell gets the horizontal grid class, and every column but the last also gets the
    // vertical grid class.
    if (col<cols-1) style += " tableVgrid";

    HtmlWriter w = op.getHtmlWriter();
    w.w("<td ");
    if (col == cols-1) w.w("width='100%' ");
    w.attr("class", style).w(">");
    writeCellValue(val, group, row, col, op);
    w.w("</td>");
  }

  /**
   * Overridable hook for the content of a cell. The enclosing td has already been opened by
   * writeCell.
   */
  public void writeCellValue(Object val, int group, int row, int col, HxOp op)
    throws Exception
  {
    HtmlWriter w = op.getHtmlWriter();
    String s = String.valueOf(val);
    // Empty text is written as a non-breaking space. A null value becomes the text "null" through
    // String.valueOf.
    if (s != null && s.length()==0)
      w.w("&nbsp;");
    else
      w.safe(s);
  }

  public TableModel getModel() { return model; }
  void setModel(TableModel m) { model=m; }

  private TableModel model;
}
