package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;

/**
 * MgrEditRow is one row of an edit: the component it edits (existing,
 * or new and not yet added), its name, the types it may take, and one
 * cell per manager column holding the value being edited.
 */
public class MgrEditRow
{
  /**
   * Row over target; name is the name to add a new target under (null
   * for the target's own name), types the kinds it may be (null for
   * the target's own type).
   */
  public MgrEditRow(BComponent target, String name, MgrTypeInfo[] types)
  {
    // Fails at once, since every row method reads the target.
    if (target == null) throw new NullPointerException("target");
    this.target = target;
    this.name = name != null ? name : target.getName();
    // types[0] is the default type; an empty array throws on the next line.
    this.types = types != null ? types : new MgrTypeInfo[] { MgrTypeInfo.make(target.getType()) };
    this.type = this.types[0];
  }

  public MgrEdit getEdit() { return edit; }

  public BAbstractManager getManager() { return edit == null ? null : edit.manager; }

  public BComponent getTarget() { return target; }

  /** The discovered object the row was made from, or null. */
  public Object getDiscovery() { return discovery; }

  public void setDiscovery(Object discovery) { this.discovery = discovery; }

  private Object discovery;

  /**
   * True when the target is not yet in a container: committing adds it.
   */
  public boolean isNew() { return target.getParent() == null; }

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  /**
   * Name to use when nothing else names the row: sets the name only
   * while it is unset.
   */
  public void setDefaultName(String name)
  {
    if (this.name == null || this.name.length() == 0) this.name = name;
  }

  /**
   * A copy, so callers cannot change the row's choices.
   */
  public MgrTypeInfo[] getTypes() { return types.clone(); }

  public MgrTypeInfo getType() { return type; }

  /**
   * Change the kind of a new row: the target is made again from the
   * type and the cells already edited stay.
   */
  public void setType(MgrTypeInfo type)
    throws Exception
  {
    // The same type keeps the current target. Cells already edited stay and are saved to the new
    // target on commit.
    if (type.equals(this.type)) return;
    if (!isNew()) throw new IllegalStateException("Cannot change the type of an existing component");
    this.type = type;
    // Without an edit, the type makes the instance itself.
    this.target = edit != null ? edit.manager.getModel().newInstance(type) : type.newInstance();
  }

////////////////////////////////////////////////////////////////
// Cells
////////////////////////////////////////////////////////////////

  public MgrColumn[] getColumns()
  {
    return edit != null ? edit.getColumns() : columns;
  }

  /**
   * The cell of the column at index col of the columns; loaded from the
   * target the first time.
   */
  public BValue getCell(int col)
  {
    ensureCells();
    // Loaded once and then cached, so a later setType does not reload the cell; checked exceptions
    // are wrapped.
    if (cells[col] == null)
    {
      try { cells[col] = getColumns()[col].load(this); }
      catch (RuntimeException e) { throw e; }
      catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException(e.toString(), e); }
    }
    return cells[col];
  }

  public BValue getCell(MgrColumn col)
  {
    return getCell(getColumnIndex(col));
  }

  public void setCell(int col, BValue value)
  {
    ensureCells();
    cells[col] = value;
    // The modified flag is what makes commit save this cell on an existing row.
    modified[col] = true;
  }

  public void setCell(MgrColumn col, BValue value)
  {
    setCell(getColumnIndex(col), value);
  }

  /**
   * True when the cell was set since the row was made.
   */
  public boolean isModified(int col)
  {
    ensureCells();
    return modified[col];
  }

  public int getColumnIndex(MgrColumn col)
  {
    MgrColumn[] cols = getColumns();
    for(int i=0; i<cols.length; ++i)
      if (cols[i] == col) return i;
    throw new IllegalArgumentException("Not a column of this row: " + col);
  }

  void ensureCells()
  {
    MgrColumn[] cols = getColumns();
    if (cols == null) throw new IllegalStateException("Row is not in an edit");
    // A change in the column count resets all cells and modified flags, dropping earlier edits.
    if (cells == null || cells.length != cols.length)
    {
      cells = new BValue[cols.length];
      modified = new boolean[cols.length];
    }
  }

  public String toString() { return name + " (" + type + ")"; }

  MgrEdit edit;
  MgrColumn[] columns;
  BComponent target;
  String name;
  MgrTypeInfo[] types;
  MgrTypeInfo type;
  BValue[] cells;
  boolean[] modified;
}
