package javax.baja.bql;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIRelational is an object that offers named tables (relations), such as a database with its
 * tables, for queries to select from.
 */
public interface BIRelational
  extends BICollection
{
  /**
   * The table of the name, or null.
   */
  public BITable getRelation(String name);

  public static final Type TYPE = Sys.loadType(BIRelational.class);
}
