package javax.baja.collection;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BITable is the base interface for all table types.
 */
public interface BITable
  extends BIList
{

////////////////////////////////////////////////////////////////
// Defs
////////////////////////////////////////////////////////////////

  /**
   * The columns method is used to get
   * the name, type, and metadata for the 
   * columns of this table.
   */
  ColumnList getColumns();

  /** Get the value for the specified 0 based row index and column. */
  BObject get(int rowIndex, Column col);

  /** Convenience for get returns "" if null. */
  String getString(int rowIndex, Column col);
  
  /** Convenience for get returns 0.0f if null. */
  float getFloat(int rowIndex, Column col);
  
  /** Convenience for get returns 0.0 if null. */
  double getDouble(int rowIndex, Column col);
  
  /** Convenience for get returns 0 if null. */
  int getInt(int rowIndex, Column col);
  
  /** Convenience for get returns 0L if null. */
  long getLong(int rowIndex, Column col);
  
  /** Convenience for get returns false if null. */
  boolean getBoolean(int rowIndex, Column col);
  
  /** Shortcut to get cell flags for the table. */
  int getFlags(int rowIndex, Column col);

  /** 
   * Get the facets for the specified cell.
   */
  BFacets getFacets(int rowIndex, Column col);  

  /**
   * Get the facets for this table.
   */
  BFacets getTableFacets();

  /**
   * Type handle for tables; because BITable extends BIList, every table is also usable as a list
   * through the same registered type.
   */
  public static final Type TYPE = Sys.loadType(BITable.class);
}
