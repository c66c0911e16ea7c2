// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

/**
 * PortDeniedException: the port is held by another owner, or the host refuses it.
 */
public class PortDeniedException
  extends Exception
{
  public PortDeniedException() {}

  public PortDeniedException(String msg) { super(msg); }
}
