/*
 * Writes a TableModel as one HTML table in a fixed order: an optional header row, then for each
 * group an optional group row followed by that group's data rows. The model supplies the counts
 * and the visibility of group rows. The renderer writes everything inside each row, and write
 * hands it the model first. Swap the renderer or hide the header through the setters before
 * calling write.
 */
package javax.baja.hx.table;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;

/**
 * Table writes a TableModel as an HTML table.
 */
public class Table
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public TableRenderer getRenderer() { return renderer; }
  public void setRenderer(TableRenderer r) { this.renderer = r; }

  public boolean getHeaderVisible() { return headerVisible; }
  public void setHeaderVisible(boolean b) { this.headerVisible = b; }

  public String getWidth() { return width; }
  public void setWidth(String s) { this.width = s; }

////////////////////////////////////////////////////////////////
// Runtime
////////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    // The renderer reads counts and values through its own model reference, so the model must be
    // assigned before any header or cell is written. Doing it here also covers a renderer
    // installed later through setRenderer.
    renderer.setModel(model);
    int groups = model.getGroupCount();
    int cols = model.getColumnCount();
    boolean showGroups = model.getGroupHeaderVisible();
    HtmlWriter w = op.getHtmlWriter();

    w.w("<table width='100%' cellspacing='0' cellpadding='0'>");

    if (headerVisible)
    {
      w.w("<tr>");
      for(int i=0; i<cols; ++i)
        renderer.writeHeader(i, op);
      w.w("</tr>");
    }

    // Rows are written group by group. For example, 2 groups of 3 rows with group headers shown
    // produce 2 group rows and 6 data rows, in the order group, 3 rows, group, 3 rows.
    for(int g=0; g<groups; ++g)
    {
      if (showGroups)
      {
        w.w("<tr>");
        renderer.writeGroup(g, op);
        w.w("</tr>");
      }

      int rows = model.getRowCount(g);
      for (int r=0; r<rows; ++r)
      {
        w.w("<tr>");
        for(int c=0; c<cols; ++c)
          renderer.writeCell(g, r, c, op);
        w.w("</tr>");
      }

    }

    w.w("</table>");
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public Table(TableModel model)
  {
    // init runs before the model is stored, so the defaults are in place for every constructed
    // table: a plain TableRenderer, a visible header and a width of 100%.
    init();
    this.model = model;
  }

  private final void init()
  {
    renderer=new TableRenderer();
    headerVisible=true;
    width="100%";
    hgridVisible=true;
    vgridVisible=true;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected TableModel model;
  protected TableRenderer renderer;

  private boolean headerVisible;
  private String width;
  private boolean hgridVisible;
  private boolean vgridVisible;

}
