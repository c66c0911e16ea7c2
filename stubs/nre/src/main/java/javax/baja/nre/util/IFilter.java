// Stands in for a part this project does not ship (the boot library beneath the core).
package javax.baja.nre.util;

/**
 * IFilter decides whether an item is kept when an array or
 * collection is filtered.
 */
public interface IFilter
{
  /**
   * Return true to keep the object, false to drop it.
   */
  public boolean accept(Object obj);
}
