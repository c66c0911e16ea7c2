package javax.baja.collection;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;

/**
 * TableCursor is used to navigate a collection of rows.
 */
public interface TableCursor
  extends Cursor
{

////////////////////////////////////////////////////////////////
// Defs
////////////////////////////////////////////////////////////////

  /** Get the table being navigated */
  BITable getTable();

  /** Get the current value of the cursor for the specified column */
  BObject get(Column col);

  /** Convenience for get returns "" if null. */
  String getString(Column col);

  /** Convenience for get returns 0.0f if null. */
  float getFloat(Column col);

  /** Convenience for get returns 0.0 if null. */
  double getDouble(Column col);
  
  /** Convenience for get returns 0 if null. */
  int getInt(Column col);
  
  /** Convenience for get returns 0L if null. */
  long getLong(Column col);
  
  /** Convenience for get returns false if null. */
  boolean getBoolean(Column col);

  /** Shortcut to column flags. */
  int getFlags(Column col);
  
  /** Shortcut to column facets. */
  BFacets getFacets(Column col);
}
