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
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

/**
 * BNavContainerView shows the nav children of a nav node in a table
 * (name and description); double clicking a row opens that child.
 */
public class BNavContainerView
  extends BWbView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavContainerView.class);

  public BNavContainerView()
  {
    table = new BTable(model);
    table.setController(new Controller(this));
    setContent(table);
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BINavNode node = (BINavNode)value;
    model.cx = cx;
    model.kids = node.getNavChildren();
    model.updateTable();
  }

  public BINavNode[] getChildren()
  {
    return (BINavNode[])model.kids.clone();
  }

  static class Model
    extends TableModel
  {
    public int getRowCount() { return kids.length; }
    public int getColumnCount() { return 2; }
    public String getColumnName(int c) { return c == 0 ? "Name" : "Description"; }

    public Object getValueAt(int row, int col)
    {
      BINavNode n = kids[row];
      if (col == 0) return n.getNavDisplayName(cx);
      String d = n.getNavDescription(cx);
      return d == null ? "" : d;
    }

    public BImage getRowIcon(int row)
    {
      BIcon i = kids[row].getNavIcon();
      return i == null ? null : BImage.make(i);
    }

    public Object getSubject(int row) { return kids[row]; }

    BINavNode[] kids = new BINavNode[0];
    Context cx;
  }

  static class Controller
    extends TableController
  {
    Controller(BNavContainerView view) { this.view = view; }

    protected void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      BOrd ord = view.model.kids[row].getNavOrd();
      BWbShell shell = BWbShell.getWbShell(view);
      if (shell != null && ord != null) shell.hyperlink(ord);
    }

    final BNavContainerView view;
  }

  final Model model = new Model();
  final BTable table;
}
