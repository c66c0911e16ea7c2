package javax.baja.workbench.mgr;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.util.BFormat;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * MgrColumn is one column of a manager table (or of its learn table):
 * it reads its value from a row (a component, or a discovery object),
 * and, when editable, loads and saves the cell of an edit row.
 */
public abstract class MgrColumn
{
  /** The column's cells can be edited in the edit dialog. */
  public static final int EDITABLE = 0x01;
  /** The column starts hidden in the table. */
  public static final int UNSEEN   = 0x02;

  public MgrColumn(String displayName)
  {
    this(displayName, 0);
  }

  public MgrColumn(String displayName, int flags)
  {
    this.displayName = displayName;
    // Flags combine bitwise: EDITABLE | UNSEEN is 0x03, an editable column that starts hidden.
    this.flags = flags;
  }

  public String getDisplayName() { return displayName; }

  /**
   * The manager whose model (or learn) holds this column; null until
   * the model is built.
   */
  public BAbstractManager getManager() { return manager; }

  public int getFlags() { return flags; }

  public boolean isEditable() { return (flags & EDITABLE) != 0; }

  public boolean isUnseen() { return (flags & UNSEEN) != 0; }

////////////////////////////////////////////////////////////////
// Values
////////////////////////////////////////////////////////////////

  /**
   * The value of this column for a row.
   */
  public abstract Object get(Object row);

  /**
   * The key the table sorts a row by in this column: the value, as
   * text when it is not comparable.
   */
  public Object toSortKey(Object row)
  {
    Object v = get(row);
    // Null and comparable values sort as themselves; any other value sorts by its display text.
    if (v == null || v instanceof Comparable) return v;
    return toDisplayString(row, v, null);
  }

  public String toDisplayString(Object row, Object value, Context cx)
  {
    // A null value shows as empty text.
    if (value == null) return "";
    if (value instanceof BObject) return ((BObject)value).toString(cx);
    return String.valueOf(value);
  }

  /**
   * A renderer of its own for this column's cells, or null.
   */
  public TableCellRenderer getCellRenderer() { return null; }

////////////////////////////////////////////////////////////////
// Editing
////////////////////////////////////////////////////////////////

  /**
   * The starting value of this column's cell in an edit row.
   */
  public BValue load(MgrEditRow row)
    throws Exception
  {
    Object v = get(row.getTarget());
    // The cell holds a copy, so editing it does not touch the target's own value.
    if (v instanceof BValue) return ((BValue)v).newCopy();
    // A value that is not a BValue is edited as its text, and null as an empty string.
    return BString.make(v == null ? "" : String.valueOf(v));
  }

  /**
   * Write the cell's value to the row's target.  Read-only columns
   * write nothing.
   */
  public void save(MgrEditRow row, BValue value, Context cx)
    throws Exception
  {
  }

  /**
   * The editor for this column's cells of the rows (col is the column
   * index in the model): a field editor over the first row's cell, or
   * null when the rows hold different kinds of values.
   */
  public BWbEditor toEditor(MgrEditRow[] rows, int col, BWbEditor reuse)
    throws Exception
  {
    return fieldEditor(rows, col, reuse);
  }

  final BWbEditor fieldEditor(MgrEditRow[] rows, int col, BWbEditor reuse)
  {
    // The rows must not be empty; the editor starts from the first row's cell.
    BValue value = rows[0].getCell(col);
    for(int i=1; i<rows.length; ++i)
      if (rows[i].getCell(col).getClass() != value.getClass()) return null;
    // The context comes from the first row's manager, or is null when that row has none.
    Context cx = rows[0].getManager() == null ? null : rows[0].getManager().getCurrentContext();
    BWbFieldEditor fe = BWbFieldEditor.makeFor(value, cx);
    // A reusable editor of the same class replaces the one just made, and is loaded with the first
    // row's cell like a new one would be.
    if (fe != null && reuse != null && reuse.getClass() == fe.getClass()) fe = (BWbFieldEditor)reuse;
    if (fe != null) fe.loadValue(value, cx);
    return fe;
  }

  /**
   * The field editor of the cells of the rows, for the value at the
   * property path props of the targets (as toEditor makes it).
   */
  protected BWbEditor toFieldEditor(MgrEditRow[] rows, int col, BWbEditor reuse, Property[] props)
  {
    return fieldEditor(rows, col, reuse);
  }

  /**
   * Read a field editor made by toFieldEditor back into the cells.
   */
  protected void fromFieldEditor(MgrEditRow[] rows, int col, BWbEditor editor, Property[] props)
    throws Exception
  {
    // A null value from the editor leaves every cell unchanged.
    BValue v = (BValue)editor.saveValue();
    if (v == null) return;
    for(int r=0; r<rows.length; ++r)
      if (!v.equivalent(rows[r].getCell(col))) rows[r].setCell(col, v.newCopy());
  }

  /**
   * Read the edited value back from the editor made by toEditor into
   * this column's cell of the rows (where it differs).
   */
  public void fromEditor(MgrEditRow[] rows, int col, BWbEditor editor)
    throws Exception
  {
    fromFieldEditor(rows, col, editor, null);
  }

  public String toString() { return displayName; }

////////////////////////////////////////////////////////////////
// Name
////////////////////////////////////////////////////////////////

  /**
   * The component's name (a discovery object's text); editing renames.
   */
  public static class Name
    extends MgrColumn
  {
    public Name() { this(0); }
    public Name(int flags) { super("Name", flags); }

    public Object get(Object row)
    {
      if (row instanceof BComponent)
      {
        BComponent c = (BComponent)row;
        // An unnamed component shows as empty text; a named one shows its display name.
        return c.getName() != null ? c.getDisplayName(null) : "";
      }
      // Rows that are not components, such as discovery objects, show their text.
      return String.valueOf(row);
    }

    public BValue load(MgrEditRow row)
    {
      // The edit cell holds the row's name, not the display name shown in the table.
      return BString.make(row.getName() == null ? "" : row.getName());
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      // The new name goes to the edit row; the column itself renames nothing.
      row.setName(value.toString());
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The component's type display name.
   */
  public static class Type
    extends MgrColumn
  {
    public Type() { this(0); }
    public Type(int flags) { super("Type", flags); }

    public Object get(Object row)
    {
      if (row instanceof BObject) return ((BObject)row).getType().getDisplayName(null);
      return "";
    }
  }

////////////////////////////////////////////////////////////////
// Path
////////////////////////////////////////////////////////////////

  /**
   * The component's slot path.
   */
  public static class Path
    extends MgrColumn
  {
    public Path() { this(0); }
    public Path(int flags) { super("Path", flags); }

    public Object get(Object row)
    {
      // A component with no slot path shows as empty text.
      if (row instanceof BComponent && ((BComponent)row).getSlotPath() != null)
        return ((BComponent)row).getSlotPath().toString();
      return "";
    }
  }

////////////////////////////////////////////////////////////////
// ToString
////////////////////////////////////////////////////////////////

  /**
   * The row's toString, or a BFormat pattern over the row.
   */
  public static class ToString
    extends MgrColumn
  {
    public ToString(String displayName, int flags)
    {
      super(displayName, flags);
    }

    public ToString(String displayName, String pattern, int flags)
    {
      super(displayName, flags);
      this.format = BFormat.make(pattern);
    }

    public Object get(Object row)
    {
      if (row == null) return "";
      // The pattern applies only to BObject rows; other rows show their plain text.
      if (format != null && row instanceof BObject) return format.format((BObject)row);
      if (row instanceof BObject) return ((BObject)row).toString(null);
      return String.valueOf(row);
    }

    BFormat format;
  }

////////////////////////////////////////////////////////////////
// Prop
////////////////////////////////////////////////////////////////

  /**
   * A property of the row; editing sets it on the target.
   */
  public static class Prop
    extends MgrColumn
  {
    public Prop(Property prop)
    {
      this(prop, 0);
    }

    public Prop(Property prop, int flags)
    {
      this(prop.getDefaultDisplayName(null), prop, flags);
    }

    public Prop(String displayName, Property prop, int flags)
    {
      this(displayName, new Property[] { prop }, flags);
    }

    Prop(String displayName, Property[] props, int flags)
    {
      super(displayName, flags);
      this.props = props;
      // props must not be empty; the last property is the one shown and edited.
      this.prop = props[props.length-1];
    }

    public Property getProperty() { return props[props.length-1]; }

    /** The property's field editor. */
    public BWbEditor toEditor(MgrEditRow[] rows, int col, BWbEditor reuse)
    {
      return fieldEditor(rows, col, reuse);
    }

    public Object get(Object row)
    {
      Object v = row;
      for(int i=0; i<props.length; ++i)
      {
        // The path is followed by name: for [a, b] the value is the row's a.b. The result is null
        // as soon as a step is not a complex or lacks the slot.
        if (!(v instanceof BComplex)) return null;
        BComplex c = (BComplex)v;
        if (c.getSlot(props[i].getName()) == null) return null;
        v = c.get(props[i].getName());
      }
      return v;
    }

    public BValue load(MgrEditRow row)
    {
      Object v = get(row.getTarget());
      if (v instanceof BValue) return ((BValue)v).newCopy();
      // A row without a value at the path loads the last property's default value.
      return props[props.length-1].getDefaultValue().newCopy();
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComplex c = row.getTarget();
      for(int i=0; i<props.length-1; ++i)
        c = (BComplex)c.get(props[i].getName());
      Property p = c.getProperty(props[props.length-1].getName());
      // A target without the property gets nothing written.
      if (p == null) return;
      // The value is set only when it differs, and as a copy, so the cell's value is never shared
      // with the target.
      if (!value.equivalent(c.get(p))) c.set(p, value.newCopy(), cx);
    }

    public Property[] props;
    /** The last property of the path: the one shown. */
    public Property prop;
  }

  /**
   * A property reached through a path of properties.
   */
  public static class PropPath
    extends Prop
  {
    public PropPath(Property[] props)
    {
      this(props, 0);
    }

    public PropPath(Property[] props, int flags)
    {
      // The display name is taken from the last property of the path.
      this(props[props.length-1].getDefaultDisplayName(null), props, flags);
    }

    public PropPath(String displayName, Property[] props, int flags)
    {
      super(displayName, props, flags);
    }
  }

  /**
   * A property reached through a path of properties from the row's mix-in of a type (the
   * mix-in's slot is named by its type, as BComponent.getMixIn finds it).
   */
  public static class MixinProp
    extends Prop
  {
    public MixinProp(javax.baja.sys.Type mixin, Property[] props, int flags)
    {
      this(mixin, props[props.length-1].getDefaultDisplayName(null), props, flags);
    }

    public MixinProp(javax.baja.sys.Type mixin, String displayName, Property[] props, int flags)
    {
      super(displayName, props, flags);
      this.mixin = mixin;
    }

    public Object get(Object row)
    {
      // Rows that are not components, and components without the mix-in, give null.
      Object m = row instanceof javax.baja.sys.BComponent ? ((javax.baja.sys.BComponent)row).getMixIn(mixin) : null;
      return m == null ? null : super.get(m);
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComplex c = (BComplex)row.getTarget().getMixIn(mixin);
      // A target without the mix-in gets nothing written.
      if (c == null) return;
      for(int i=0; i<props.length-1; ++i)
        c = (BComplex)c.get(props[i].getName());
      Property p = c.getProperty(props[props.length-1].getName());
      // As in Prop, the value is set only when it differs, and as a copy.
      if (p != null && !value.equivalent(c.get(p))) c.set(p, value.newCopy(), cx);
    }

    public final javax.baja.sys.Type mixin;
  }

  final String displayName;
  final int flags;
  BAbstractManager manager;
}
