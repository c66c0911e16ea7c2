package javax.baja.data;

import javax.baja.collection.BITable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataTable is the base interface for tables of data value types.
 */
public interface BIDataTable
  extends BITable
{
  /**
   * Type handle marking tables whose cells hold data value types.
   */
  public static final Type TYPE = Sys.loadType(BIDataTable.class);
}
