package javax.baja.util;

import javax.baja.sys.Context;

/**
 * IContextFilter is used to perform content-aware filtering
 * of items in an array or collection of items.
 *
 * @see IFilter
 */
public interface IContextFilter
  extends IFilter
{
  /**
   * Return if specified object should be accepted.
   * This method should *not* remove the item from the
   * collection.
   */
  public boolean accept(Object item, Context cx);
}
