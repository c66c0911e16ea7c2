package javax.baja.hx.table.view;

import com.tridium.web.WebUtil;

import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.table.TableRenderer;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;

/**
 * TableViewRenderer is the default renderer for TableViewModel.
 */
public class TableViewRenderer
  extends TableRenderer
{

  /**
   * Write a select-all checkbox cell before
   * the first header row.
   */
  public void writeHeader(int row, HxOp op) throws Exception
  {
    // Only the first header row gets the select-all cell, keeping the header aligned with the
    // checkbox column.
    if (row == 0)
    {
      HtmlWriter out = op.getHtmlWriter();
      out.w("<td class='tableHeader' style='padding:2px;'>");  
      out.w("<input type='checkbox' onclick='tableView.selectAll(event);'/>");
      out.w("</td>");
    }
    
    super.writeHeader(row, op);
  }  

  /**
   * Write the group name in a cell spanning all
   * columns including the checkbox column.
   */
  public void writeGroup(int group, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<td");
    // The +1 spans the extra checkbox column, which getColumnCount does not include.
    out.attr(" colspan", getModel().getColumnCount()+1).attr(" class", "tableGroup").w(">");
    out.safe(getModel().getGroupName(group, op));
    out.w("</td>");
  }  

  /**
   * Special case column 0 for multiselect checkbox.
   * Derived classes can override to add or remove
   * column 0 from the view based on some logic like
   * if they have a model with at least one row.
   */
  public void writeCell(int group, int row, int col, HxOp op)
    throws Exception
  {
    // get model and options
    TableViewModel model = (TableViewModel)getModel();

    // For column 0 the checkbox cell is written first, and super still writes column 0's own cell
    // after it.
    if (col == 0)
    {
      model.getValueAt(group, row, col, op);
      HtmlWriter out = op.getHtmlWriter();
      out.w("<td class='tableCell tableVgrid tableHgrid'");
      
      // style
      out.w(" style='margin:0; padding:2px;'>");

      // The "_r" name prefix is what getSelectedRowIds looks for. The value is the row id that
      // fromRowId resolves.
      out.w("<input type='checkbox' name='").w(op.scope("_r"+row)).w("' value='").w(model.toRowId(group, row, op)).w("'/>");
      out.w("</td>");
    }

    // invoke super to do text cell rendering
    super.writeCell(group, row, col, op);    
  }  

  /**
   * Wrap the cell value in a link if we have an ord to go to.
   */
  public void writeCellValue(Object x, int group, int row, int col, HxOp op)
    throws Exception
  {
    TableViewModel model = (TableViewModel)getModel();
    // String.valueOf turns null into "null", so value is never null here.
    String value = String.valueOf(x);

    // see if we have a link
    BOrd ord = model.getOrd(group, row, col, op);

    // write value
    HtmlWriter out = op.getHtmlWriter();
    if (!ord.isNull()) out.w("<a href='").w(HxUtil.encodeURLForHref(WebUtil.toUri(op, op.getRequest(), ord))).w("'>");    
    // An empty value becomes a non-breaking space so the cell still renders.
    if (value != null && value.length() == 0)
      out.w("&nbsp;");                
    else
      out.safe(value);
    if (!ord.isNull()) out.w("</a>");
  }

}
