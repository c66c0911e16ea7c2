package javax.baja.util;

/**
 * IFilter is used to perform content-aware filtering
 * of items in an array or collection of items.
 *
 * @see javax.baja.nre.util.IFilter
 */
public interface IFilter
  extends javax.baja.nre.util.IFilter
{
  /**
   * A filter that accepts what both first and second accept; a null
   * filter accepts everything, so with one null the other is returned.
   */
  static IFilter and(final IFilter first, final IFilter second)
  {
    if (first == null) return second;
    if (second == null) return first;
    return new IFilter()
    {
      public boolean accept(Object obj) { return first.accept(obj) && second.accept(obj); }
    };
  }
}
