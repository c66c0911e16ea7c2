package com.tridium.workbench.nav;

import javax.baja.gx.BImage;
import javax.baja.nav.BINavNode;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

/**
 * BNavContainerView shows the nav children of a nav node in a table
 * (name and description) under the node's name; double clicking a row
 * opens that child.  Subclasses choose the rows in makeNavTable: the
 * table's model reads the view's rows, so rows made again show on the
 * next repaint.
 */
public class BNavContainerView
  extends BWbView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavContainerView.class);

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BINavNode node = (BINavNode)value;
    // The load context is kept so the table shows names and descriptions in it.
    this.cx = cx;
    // The rows are made before the pane that shows them.
    table = makeNavTable(node);
    setContent(BTitlePane.makePane(node.getNavDisplayName(cx), table));
  }

  /**
   * Make the rows of the node's nav children and the table that shows the rows.
   */
  protected BTable makeNavTable(BINavNode node)
  {
    BINavNode[] kids = node.getNavChildren();
    // The rows are replaced rather than changed in place; the model reads view.rows each time, so
    // the new count shows.
    rows = new Row[kids.length];
    for (int i=0; i<kids.length; ++i) rows[i] = new Row(kids[i]);
    // Model and controller hold the view itself, not a copy of its rows.
    return new BTable(new Model(this), new Controller(this));
  }

  /**
   * Returns the nodes the table shows, without asking the node again.
   */
  public BINavNode[] getChildren()
  {
    BINavNode[] kids = new BINavNode[rows.length];
    for (int i=0; i<kids.length; ++i) kids[i] = rows[i].node;
    return kids;
  }

  /**
   * Row is one nav node of the table.
   */
  public static class Row
  {
    public Row(BINavNode node) { this.node = node; }

    public final BINavNode node;
  }

  public static class Model
    extends TableModel
  {
    public Model(BNavContainerView view) { this.view = view; }

    public int getRowCount() { return view.rows.length; }
    public int getColumnCount() { return 2; }
    public String getColumnName(int c) { return c == 0 ? "Name" : "Description"; }

    public Object getValueAt(int row, int col)
    {
      BINavNode n = view.rows[row].node;
      if (col == 0) return n.getNavDisplayName(view.cx);
      String d = n.getNavDescription(view.cx);
      // A missing description shows as an empty cell.
      return d == null ? "" : d;
    }

    public BImage getRowIcon(int row)
    {
      BIcon i = view.rows[row].node.getNavIcon();
      // A node without an icon gets no row image.
      return i == null ? null : BImage.make(i);
    }

    public Object getSubject(int row) { return view.rows[row].node; }

    final BNavContainerView view;
  }

  public static class Controller
    extends TableController
  {
    public Controller(BNavContainerView view) { this.view = view; }

    protected void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      BOrd ord = view.rows[row].node.getNavOrd();
      BWbShell shell = BWbShell.getWbShell(view);
      // Nothing happens outside a shell or for a child without an ord.
      if (shell != null && ord != null) shell.hyperlink(ord);
    }

    final BNavContainerView view;
  }

  /**
   * Starts empty so the model answers zero rows before the first load.
   */
  protected Row[] rows = new Row[0];
  Context cx;
  BTable table;
}
