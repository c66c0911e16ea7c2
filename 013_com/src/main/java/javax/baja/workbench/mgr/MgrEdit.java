package javax.baja.workbench.mgr;

import java.util.ArrayList;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;

/**
 * MgrEdit is one edit of a manager: rows of new or existing components
 * whose cells are edited together (in a BMgrEditDialog) and then
 * committed: edited cells are saved to the targets, new targets are
 * added to the manager's target under unique names, and renamed rows
 * are renamed.
 */
public class MgrEdit
{
  public MgrEdit(BAbstractManager manager, String title)
  {
    this.manager = manager;
    this.title = title;
  }

  public BAbstractManager getManager() { return manager; }

  public String getTitle() { return title; }

  /**
   * The manager model's columns; cells are indexed by them.
   */
  public MgrColumn[] getColumns()
  {
    return manager.getModel().cols;
  }

////////////////////////////////////////////////////////////////
// Rows
////////////////////////////////////////////////////////////////

  /**
   * Add a row editing an existing component.
   */
  public MgrEditRow addRow(BComponent existing)
  {
    // A null name and null types keep the target's own name and type.
    return addRow(new MgrEditRow(existing, null, null));
  }

  /**
   * Add a row for a new component that may be any of types; a discovered
   * object that is a component of none of them is added as a discovery.
   */
  public MgrEditRow addRow(BComponent newComponent, MgrTypeInfo[] types)
  {
    // A component already of one of the types is used as it is; any other is taken as a discovery
    // and a fresh types[0] component is made. Checked exceptions are wrapped in
    // BajaRuntimeException.
    for(int i=0; i<types.length; ++i)
      if (newComponent.getType().is(types[i].getType())) return addRow(new MgrEditRow(newComponent, null, types));
    try { return addRow((Object)newComponent, types); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException(e); }
  }

  /**
   * Add a row of a new component of the first of the types, made from the discovered object.
   */
  public MgrEditRow addRow(Object discovery, MgrTypeInfo[] types)
    throws Exception
  {
    MgrEditRow row = addRow(manager.getModel().newInstance(types[0]), types);
    row.setDiscovery(discovery);
    return row;
  }

  public MgrEditRow addRow(MgrEditRow row)
  {
    // A row belongs to one edit only.
    if (row.edit != null && row.edit != this) throw new IllegalStateException("Row is in another edit");
    row.edit = this;
    rows.add(row);
    return row;
  }

  public MgrEditRow[] getRows()
  {
    return (MgrEditRow[])rows.toArray(new MgrEditRow[rows.size()]);
  }

  public int getRowCount() { return rows.size(); }

  public MgrEditRow getRow(int row) { return (MgrEditRow)rows.get(row); }

  /** The text of a row's cell at the column index (empty for none). */
  public Object getValueAt(int row, int col)
  {
    BValue v = getRow(row).getCell(col);
    return v == null ? "" : v.toString();
  }

  public void setSelectAll(boolean selectAll) { this.selectAll = selectAll; }

  public boolean isSelectAll() { return selectAll; }

////////////////////////////////////////////////////////////////
// Invoke
////////////////////////////////////////////////////////////////

  /**
   * Open the edit dialog over the rows and commit when it is accepted.
   */
  public CommandArtifact invoke(Context cx)
    throws Exception
  {
    // With no rows no dialog opens and null is returned.
    if (rows.isEmpty()) return null;
    if (!prompt()) return null;
    return commit(cx);
  }

  /**
   * Open the edit dialog over the rows, centered on the manager; true
   * when it is accepted, its values then saved into the rows.
   */
  public boolean prompt()
    throws Exception
  {
    BMgrEditDialog dialog = new BMgrEditDialog(this);
    dialog.setBoundsCenteredOnOwner();
    dialog.open();
    // Closing or cancelling the dialog gives false, and invoke then commits nothing.
    return dialog.getResult() == BDialog.OK;
  }

  /**
   * Save the edited cells of every row to its target, add the new
   * targets to the manager's target and rename renamed ones.
   */
  public CommandArtifact commit(Context cx)
    throws Exception
  {
    MgrColumn[] cols = getColumns();
    MgrEditRow[] rows = getRows();
    ArrayList added = new ArrayList();
    for(int r=0; r<rows.length; ++r)
    {
      MgrEditRow row = rows[r];
      boolean isNew = row.isNew();
      for(int c=0; c<cols.length; ++c)
      {
        if (!cols[c].isEditable()) continue;
        // Existing rows save only the cells that were set; new rows also save cells that were
        // loaded, since the fresh target needs every value.
        if (!row.isModified(c) && !(isNew && row.cells[c] != null)) continue;
        cols[c].save(row, row.getCell(c), cx);
      }
      // Cells are saved before the new rows are added, so targets carry their values when they
      // join the container.
      BComponent target = row.getTarget();
      if (isNew)
      {
        added.add(row);
      }
      else if (row.getName() != null && target.getName() != null && !row.getName().equals(target.getName()))
      {
        BComponent parent = (BComponent)target.getParent();
        String name = SlotPath.escape(row.getName());
        // A clash throws and stops the commit; rows before this one have already been saved.
        if (parent.getSlot(name) != null) throw new IllegalArgumentException("Name already in use: " + name);
        parent.rename(target.getPropertyInParent(), name, cx);
      }
    }
    // Null when no row was new.
    if (added.isEmpty()) return null;
    return manager.getModel().addInstances((MgrEditRow[])added.toArray(new MgrEditRow[added.size()]), cx);
  }

  /**
   * The component that new rows are added to: the manager's target.
   */
  public BComponent getAddContainer() { return manager.target; }

  /**
   * The name under which a new row is added: its own name (escaped),
   * else its type name starting lower case; a number is appended while
   * the container has a slot of that name.
   */
  static String uniqueName(BComponent container, String name, MgrTypeInfo type)
  {
    // For example, the type name "NumericPoint" gives "numericPoint"; with "numericPoint" and
    // "numericPoint1" taken, the result is "numericPoint2".
    if (name == null || name.length() == 0)
    {
      name = type.getType().getTypeName();
      name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
    String base = SlotPath.escape(name);
    if (container.getSlot(base) == null) return base;
    for(int i=1; ; ++i)
      if (container.getSlot(base + i) == null) return base + i;
  }

  final BAbstractManager manager;
  final String title;
  final ArrayList rows = new ArrayList();
  boolean selectAll;
}
