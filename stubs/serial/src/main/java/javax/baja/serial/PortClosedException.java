// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

/**
 * PortClosedException: the port was used after it was closed.
 */
public class PortClosedException
  extends RuntimeException
{
  public PortClosedException() {}

  public PortClosedException(String msg) { super(msg); }
}
