package com.tridium.hx.tableview;

import com.tridium.hx.rich.BRichView;
import com.tridium.hx.table.Table;
import com.tridium.hx.table.TableModel;
import com.tridium.hx.table.TableRenderer;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOldTableView is an abstract base class for displaying a table
 * of information and optionally performing operations on the
 * user selected rows in the table.  It provides a
 * standard row selection mechanism via check boxes.  Each row
 * is represented by a row id set in the row input tag's value
 * attribute.  The default implementation of
 * getSelectedRowIds() bashes op.getPostBody() and splits
 * on the commas.
 *
 */
public abstract class BOldTableView
  extends BRichView
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BOldTableView.class);

////////////////////////////////////////////////////////////////
// Info
////////////////////////////////////////////////////////////////

  /** Get the title to display for the table view. */
  public String getTableTitle(HxOp op)
  {
    return "Table";
  }

  /** Get a short name to use for the row type this table is
      viewing.  Defaults to "objects". */
  public String getRowType(HxOp op)
  {
    return "objects";
  }

  /** Get the row id for the specified row object. */
  public String getRowId(Object row, int index, HxOp op)
  {
    // The default id is the row index as text. It becomes the checkbox value, so an id containing
    // a comma would split into two ids in getSelectedRowIds().
    return Integer.toString(index);
  }

  /** Get the text to display for the specified row object.  The
      default implementation calls String.valueOf(row). */
  public String getText(Object row, int index, HxOp op)
  {
    return String.valueOf(row);
  }

  /** Get an ord which we use to hyperlink the row object to
      another view.  If BOrd.NULL is returned, then no hyperlink
      is established for the particular row.  The default
      implementation returns BOrd.NULL. */
  public BOrd getOrd(Object row, int index, HxOp op)
  {
    return BOrd.NULL;
  }

  /**
   * Get the model for this view.  The default implementation
   * just returns a DefaultModel instance which uses getColumns()
   * and getRows() to provide the table model.
   */
  public TableModel getTableModel(HxOp op)
    throws Exception
  {
    return new DefaultModel(op);
  }

  /**
   * Get the list of columns to render.  By default this
   * returns an empty array.
   */
  public String[] getColumns(HxOp op)
    throws Exception
  {
    return new String[0];
  }

  /**
   * Get the list of rows to render.  By default this
   * returns an empty array.
   */
  public Object[] getRows(HxOp op)
    throws Exception
  {
    return new Object[0];
  }

  /** Get the list of commands to display underneath the table. */
  public TableViewCommand[] getCommands(HxOp op)
  {
    return new TableViewCommand[0];
  }

//////////////////////////////////////////////////////////////////////////
// Selected Rows
//////////////////////////////////////////////////////////////////////////

  /**
   * Return the list of select row ids.
   */
  public String[] getSelectedRowIds(HxOp op)
  {
    String body = op.getPostBody();
    // An empty body yields no selection rather than one empty id; otherwise the body is split on
    // every comma.
    if (body.length() == 0) return new String[0];
    return TextUtil.split(body, ',');
  }

//////////////////////////////////////////////////////////////////////////
// Renderering
//////////////////////////////////////////////////////////////////////////

  public void doWrite(HxOp op)
    throws Exception
  {
    TableModel model = getTableModel(op);

    // This is the same total as TableModel.getRowCount(), shown as the count in the header.
    int rowCount = 0;
    for (int g=0; g<model.getGroupCount(); ++g)
      rowCount += model.getRowCount(g);

    op.addJavaScript("module://hx/com/tridium/hx/tableview/tableView.js");

    HtmlWriter out = op.getHtmlWriter();

    out.w("<div class='section");
    if (op.getUserAgent().isIE()) out.w(" hollyHack");
    out.w("'>");

    out.w("<div id='tableView_header' class='tableViewHeader'>");
    out.w("<span style='float:right;'>");
    out.w(rowCount).w(" ");
    out.safe(getRowType(op));
    out.w("</span>");
    out.safe(getTableTitle(op));
    out.w("</div>");

    // The Renderer subclass adds a checkbox column, so each row is written with columnCount+1
    // cells.
    Table table = new Table(model);
    table.setRenderer(new Renderer());
    table.write(op);

    TableViewCommand[] commands = getCommands(op);
    if (commands.length > 0)
    {
      out.w("<div id='").w(op.scope("toolbar")).w("' class='tableViewToolbar'>");
      out.w("<div>");
      for (int i=0; i<commands.length; ++i)
      {
        // Each command gets the view before getOrd and getLabel run, in case they consult it.
        commands[i].setTableView(this);
        BOrd ord = commands[i].getOrd(op);
        out.w(" <input type='button' class='button' value='");
        out.safe(commands[i].getLabel(op));
        out.w("' onclick='");
        // A command with an ord navigates straight to it. Otherwise a rich GET is sent whose id
        // ends in the command index, which doProcessGet reads back.
        if (!ord.isNull())
          out.w("window.location=\"").w(op.toUri(ord)).w("\";");
        else
          out.w("tableView.doRichGet(\"").w(op.scope(""+i))
             .w("\",\"").w(op.scope("toolbar")).w("\");");
        out.w("'/>");
      }
      out.w("</div>");
      out.w("</div>");
    }

    out.w("</div>");
  }

  public void doProcessGet(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The response starts with the toolbar's scoped id followed by '@'.
    out.w(op.scope("toolbar")).w("@");

    String id = op.getRequest().getHeader("x-niagara-hx-richview-id");
    // The text after the last '.' of the id is the index written by doWrite; for example, an id
    // ending ".2" selects commands[2]. getCommands must return the same order on every request.
    int index = Integer.parseInt(id.substring(id.lastIndexOf('.')+1));

    TableViewCommand[] commands = getCommands(op);
    TableViewCommand cmd = commands[index];
    cmd.setTableView(this);

    // When content is rendered, the command index goes into a hidden field so save() can find the
    // command on submit. Otherwise the command runs now.
    if (cmd.writeContent(op))
    {
      out.w("<input type='hidden'");
      out.attr(" name", op.scope("command"));
      out.attr(" value", index);
      out.w("/>");
    }
    else
    {
      cmd.invoke(op);
    }
  }

  public BObject save(HxOp op)
    throws Exception
  {
    // Only a post that carries the OK submit button runs a command; any other save returns the
    // current object unchanged.
    String v = op.getFormValue("submit");
    if (v == null) return op.get();

    TableViewCommand[] commands = getCommands(op);
    // "command" is the hidden field written by doProcessGet.
    int index = Integer.parseInt(op.getFormValue("command"));
    commands[index].setTableView(this);
    commands[index].invoke(op);
    return op.get();
  }

//////////////////////////////////////////////////////////////////////////
// DefaultModel
//////////////////////////////////////////////////////////////////////////

  /** DefaultModel provides a simple instance of TableModel
      when getTableModel() is called. */
  class DefaultModel
    extends TableModel
  {
    /**
     * The default model has one group, and every column shows the whole row object, because
     * getValueAt ignores the column.
     */
    String[] columns;
    Object[] rows;

    public int getColumnCount()
    {
      return columns.length;
    }

    public String getColumnName(int index, HxOp op)
    {
      return columns[index];
    }

    /**
     * The group is ignored, so every group would report the same rows.
     */
    public int getRowCount(int group)
    {
      return rows.length;
    }

    public Object getValueAt(int group, int row, int column, HxOp op)
    {
      return(rows[row]);
    }

    public DefaultModel(HxOp op)
      throws Exception
    {
      columns = getColumns(op);
      rows = getRows(op);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Renderer
//////////////////////////////////////////////////////////////////////////

  class Renderer
    extends TableRenderer
  {

    public void writeHeader(int col, HxOp op)
      throws Exception
    {
      // An extra header cell for the checkbox column is written before the first real column.
      if (col == 0)
      {
        HtmlWriter out = op.getHtmlWriter();
        out.w("<td class='tableHeader' style='padding:2px;'>");
        out.w("&nbsp;");
        out.w("</td>");
      }

      super.writeHeader(col, op);
    }

    public void writeGroup(int group, HxOp op)
      throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();
      out.w("<td");
      // Plus one for the checkbox column.
      out.attr(" colspan", getModel().getColumnCount()+1);
      out.attr(" class", "tableGroup").w(">");
      out.safe(getModel().getGroupName(group, op));
      out.w("</td>");
    }

    public void writeCell(int group, int row, int col, HxOp op)
      throws Exception
    {
      // The checkbox cell comes before column 0. Its name is scoped by the row index and its value
      // is the row id.
      if (col == 0)
      {
        Object value = getModel().getValueAt(group, row, col, op);
        HtmlWriter out = op.getHtmlWriter();
        out.w("<td class='tableCell tableVgrid");
        out.w(" tableHgrid");  // always show hgrid
        out.w("' style='margin:0; padding:2px;'>");
        out.w("<input type='checkbox' name='").w(op.scope("_r"+row));
        out.w("' value='").safe(getRowId(value, row, op)).w("'/>");
        out.w("</td>");
      }

      super.writeCell(group, row, col, op);
    }

    public void writeCellValue(Object value, int row, int col, HxOp op)
      throws Exception
    {
      // Text and links come from the view's getText and getOrd, so subclass overrides apply to
      // every column.
      String s = getText(value, row, op);
      BOrd ord = getOrd(value, row, op);
      HtmlWriter out = op.getHtmlWriter();
      if (!ord.isNull()) out.w("<a href='").safe(op.toUri(ord)).w("'>");
      if (s != null && s.length() == 0)
        out.w("&nbsp;");
      else
        out.safe(s);
      if (!ord.isNull()) out.w("</a>");
    }

  }

}
