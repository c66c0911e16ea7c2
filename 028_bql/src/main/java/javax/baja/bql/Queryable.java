package javax.baja.bql;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;

/**
 * Queryable is an object that runs BQL queries against itself in its own way (a database,
 * a table), instead of the walk of its component tree.
 */
public interface Queryable
{
  /**
   * Run the query against this object, the target of base.
   */
  public BObject bqlQuery(OrdTarget base, BqlQuery query);
}
