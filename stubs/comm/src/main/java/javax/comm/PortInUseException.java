// Stands in for a part this project does not ship (the Java communications API, javax.comm).
package javax.comm;

/**
 * PortInUseException: the port is open by another owner, whose name is currentOwner.
 */
public class PortInUseException
  extends Exception
{
  public PortInUseException(String currentOwner)
  {
    super("Port in use by " + currentOwner);
    this.currentOwner = currentOwner;
  }

  public final String currentOwner;
}
