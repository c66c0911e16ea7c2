/*
 * Abstract hx view that lays out a three-row outer HTML table. The first row is a header with the
 * total row count, the row type and the title. The second holds the data table, and the third a
 * toolbar of buttons for the model's commands. Subclasses supply the model through makeModel and
 * may override makeRenderer. Both are created anew on each write, and the data rows are written by
 * a Table using that renderer.
 */
package javax.baja.hx.table.view;

import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.table.Table;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTableView is an hx view that renders a TableViewModel as a
 * table with a header and a command toolbar.
 */
public abstract class BTableView
  extends BHxView
{

////////////////////////////////////////////////////////////////
// BTableView
////////////////////////////////////////////////////////////////

  public abstract TableViewModel makeModel(HxOp op)
    throws Exception;

  /**
   * Default renderer; override this to change how cells are written.
   */
  public TableViewRenderer makeRenderer(HxOp op)
    throws Exception
  {
    return new TableViewRenderer();
  }

////////////////////////////////////////////////////////////////
// Runtime
////////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    TableViewModel model = makeModel(op);
    TableViewRenderer renderer = makeRenderer(op);

    op.addJavaScript("module://hx/javax/baja/hx/table/view/tableView.js");

    HtmlWriter w = op.getHtmlWriter();
    w.w("<table cellspacing='0' cellpadding='0' height='100%' width='100%' class='tableView'>");

    //
    // Header
    //
    w.w("<tr><td>");
    w.w("<div id='tableView_header' class='tableViewHeader'>");
    w.w("<span style='float:right;'>");
    // The count is the total over all groups from TableModel.getRowCount(), followed by the row
    // type in a right-floated span ahead of the title.
    w.w(model.getRowCount()).w(" ").safe(model.getRowType(op));
    w.w("</span>");
    w.safe(model.getTableTitle(op));
    w.w("</div>");
    w.w("</td></tr>");

    //
    // Table
    //
    w.w("<tr height='100%' valign='top' bgcolor='white'><td>");
    // The view model is handed to Table as its data source, and the renderer built above replaces
    // Table's default one.
    Table t = new Table(model);
    t.setRenderer(renderer);
    t.write(op);
    w.w("</td></tr>");

    //
    // Toolbar
    //
    w.w("<tr><td>");
    Command[] commands = model.makeCommands(op);
    // With no commands, the toolbar div is left out but its empty row and cell are still written.
    if (commands.length > 0)
    {
      w.w("<div class='tableViewToolbar'>");
      for(int i=0; i<commands.length; ++i)
      {
        // Each command is registered as an event of this view before its button is written. The
        // button's label is the escaped display name, and its onclick runs the command's invoke
        // code.
        registerEvent(commands[i]);
        w.w(" <input type='button' class='button' value='");
        w.safe(commands[i].getDisplayName(op));
        w.w("' onclick='").w(commands[i].getInvokeCode(op)).w("'/>");
      }
      w.w("</div>");
    }
    w.w("</td></tr>");

    w.w("</table>");
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The type is loaded through Sys once, when the class initializes.
   */
  public static final Type TYPE = Sys.loadType(BTableView.class);

}
