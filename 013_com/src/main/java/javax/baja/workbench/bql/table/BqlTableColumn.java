package javax.baja.workbench.bql.table;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.gx.BImage;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;

/**
 * BqlTableColumn is one column of a BBqlTable: the projection it adds
 * to the query's select list, and the values of the result column it is
 * paired with once the query ran.  Flags: 0x1 never shown, 0x2 hidden
 * at first, 0x4 cell text is slot path escaped.
 */
public class BqlTableColumn
{
  /**
   * Flag bits, which may be combined: 0x3 is never shown and hidden.
   */
  public static final int NOT_SHOWABLE = 0x1;
  public static final int HIDDEN       = 0x2;
  public static final int ESCAPED      = 0x4;

  public BqlTableColumn(String projection)
  {
    this(projection, 0);
  }

  public BqlTableColumn(String projection, int flags)
  {
    this.projection = projection;
    this.flags = flags;
  }

  /**
   * The text this column adds to the select list.
   */
  public String getProjection() { return projection; }

  public int getFlags() { return flags; }

  /**
   * Pair the column with its result column of the query's table.
   */
  public void load(BITable table, Column column)
  {
    this.table = table;
    this.column = column;
  }

  public Column getColumn() { return column; }

  /**
   * The value of the row in this column's result column.
   */
  public Object getValueAt(int row)
  {
    // Before load there is no table, so every value is null.
    if (table == null) return null;
    return table.get(row, column);
  }

  public String toString() { return projection; }

////////////////////////////////////////////////////////////////
// Kinds
////////////////////////////////////////////////////////////////

  /**
   * The status of the row (a BStatus), used for the row colours.
   */
  public static class Status
    extends BqlTableColumn
  {
    /**
     * Status is hidden at first; the icon and nav columns are never shown.
     */
    public Status() { this("status", HIDDEN); }
    public Status(String projection, int flags) { super(projection, flags); }
  }

  /**
   * The icon of the row: the result column holds a BIcon, returned as a
   * BImage.
   */
  public static class Icon
    extends BqlTableColumn
  {
    public Icon() { this("icon", NOT_SHOWABLE); }
    public Icon(String projection, int flags) { super(projection, flags); }

    public Object getValueAt(int row)
    {
      Object v = super.getValueAt(row);
      // A BIcon becomes a BImage for drawing; any other value passes through.
      if (v instanceof BIcon) return BImage.make((BIcon)v);
      return v;
    }
  }

  /**
   * The nav ord of the row (as a BString), which double clicks open.
   */
  public static class Nav
    extends BqlTableColumn
  {
    public Nav() { this("navOrd", NOT_SHOWABLE); }
    public Nav(String projection, int flags) { super(projection, flags); }

    public Object getValueAt(int row)
    {
      Object v = super.getValueAt(row);
      // Null and BString pass as they are; a BObject is turned into text with a null context,
      // anything else with toString.
      if (v == null || v instanceof javax.baja.sys.BString) return v;
      return javax.baja.sys.BString.make(v instanceof BObject ? ((BObject)v).toString(null) : v.toString());
    }
  }

  final String projection;
  final int flags;
  BITable table;
  Column column;
}
