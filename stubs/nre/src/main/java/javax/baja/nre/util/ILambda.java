// Stands in for a part this project does not ship (the boot library beneath the core).
package javax.baja.nre.util;

/**
 * ILambda maps one object to another.
 */
public interface ILambda
{
  /**
   * Evaluate the function for the given argument.
   */
  public Object eval(Object obj);
}
