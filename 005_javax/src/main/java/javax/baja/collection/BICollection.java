package javax.baja.collection;

import javax.baja.sys.BInterface;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

/**
 * BICollection is the base interface for all collection types.
 */
public interface BICollection
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Defs
////////////////////////////////////////////////////////////////

  /**
   * Get a cursor for this collection.  If a cursor
   * is currently positioned in the collection, then
   * this method must return another cursor which
   * does not affect the state of the current cursor.
   * If the collection is or contains a stream based
   * resource (such as a file handle), then
   * only one cursor might be allowed at a time.
   */
  Cursor cursor();

  /**
   * Get this collection as a BIList.
   * @throws UnsupportedOperationException if toList is not possible
   */
  BIList toList()
    throws UnsupportedOperationException;

  /**
   * Get this collection as a BITable.
   * @throws UnsupportedOperationException if toTable is not possible
   */
  BITable toTable()
    throws UnsupportedOperationException;  

  /**
   * Return the subset of elements from this collection
   * which match the specified filter predicate.
   * @param filter predicate to match rows against
   */
  BICollection filter(IFilter filter);  
  
  /**
   * Type handle that registers this interface with the type system; it must be initialized with
   * this exact class so lookups by type resolve to this interface.
   */
  public static final Type TYPE = Sys.loadType(BICollection.class);
}
