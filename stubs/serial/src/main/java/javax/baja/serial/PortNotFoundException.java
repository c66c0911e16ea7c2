// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

/**
 * PortNotFoundException: the host has no port of the name.
 */
public class PortNotFoundException
  extends Exception
{
  public PortNotFoundException() {}

  public PortNotFoundException(String msg) { super(msg); }
}
