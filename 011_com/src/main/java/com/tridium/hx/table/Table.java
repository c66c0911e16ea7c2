/*
 * Renders a TableModel as an HTML table through the op's HtmlWriter and hands each header, group
 * and body cell to a TableRenderer. write first gives the renderer the table's model. It then
 * writes an optional header row, and for each group an optional group row followed by one row per
 * model row, with one cell per column. A different renderer can be installed with setRenderer
 * before write; the constructor installs a plain TableRenderer.
 */
package com.tridium.hx.table;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;

public class Table
{
  public TableRenderer getRenderer() { return renderer; }
  public void setRenderer(TableRenderer v) { this.renderer = v; }
  protected TableRenderer renderer;

  public boolean getHeaderVisible() { return headerVisible; }
  public void setHeaderVisible(boolean v) { this.headerVisible = v; }
  private boolean headerVisible;

  public String getWidth() { return width; }
  public void setWidth(String v) { this.width = v; }
  private String width;

  public void write(HxOp op)
    throws Exception
  {
    // This must run before any renderer call, because TableRenderer reads counts, names and values
    // through its own model reference, which is null until set here.
    renderer.setModel(model);
    int groupCount = model.getGroupCount();
    int columnCount = model.getColumnCount();
    boolean isGroupVisible = model.getGroupHeaderVisible();
    HtmlWriter out = op.getHtmlWriter();

    out.w("<table width='100%' cellspacing='0' cellpadding='0'>");
    if (headerVisible)
    {
      out.w("<tr>");
      for (int i=0; i<columnCount; ++i)
        renderer.writeHeader(i, op);
      out.w("</tr>");
    }

    // Row indices restart at 0 in each group, so writeCell gets the row index within its group:
    // groups of 2 and 3 rows give rows 0-1, then 0-2.
    for (int g=0; g<groupCount; ++g)
    {
      if (isGroupVisible)
      {
        out.w("<tr>");
        renderer.writeGroup(g, op);
        out.w("</tr>");
      }

      // The row count is read once per group, when that group's loop starts.
      for (int i=0, count=model.getRowCount(g); i<count; ++i)
      {
        out.w("<tr>");
        for (int j=0; j<columnCount; ++j)
          renderer.writeCell(g, i, j, op);
        out.w("</tr>");
      }
    }

    out.w("</table>");
  }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public Table(TableModel model)
  {
    initFields();
    this.model = model;
  }

  /**
   * Defaults: the header row is shown and a plain TableRenderer is used.
   */
  private final void initFields()
  {
    this.renderer       = new TableRenderer();
    this.headerVisible  = true;
    this.width          = "100%";
    this.hgridVisible   = true;
    this.vgridVisible   = true;
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  protected TableModel model;

  private boolean hgridVisible;
  private boolean vgridVisible;
}
