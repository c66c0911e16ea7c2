// Stands in for a part this project does not ship: the Web Start services API (javax.jnlp).
package javax.jnlp;

/**
 * Thrown by ServiceManager.lookup when the named service is not available.
 */
public class UnavailableServiceException
  extends Exception
{
  public UnavailableServiceException(String message)
  {
    super(message);
  }
}
