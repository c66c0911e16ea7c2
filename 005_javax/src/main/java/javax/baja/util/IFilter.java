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
}
