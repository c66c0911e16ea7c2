// Stands in for a part this project does not ship: the Web Start services API (javax.jnlp).
package javax.jnlp;

/**
 * ServiceManager looks the Web Start services up by name.  They are provided by a Web Start
 * launcher; this runtime has none, so every lookup reports the service as unavailable.
 */
public final class ServiceManager
{
  private ServiceManager() {}

  /**
   * The service of the name (e.g. "javax.jnlp.BasicService").
   *
   * @throws UnavailableServiceException when no Web Start launcher provides it
   */
  public static Object lookup(String name)
    throws UnavailableServiceException
  {
    // Every name throws here, even a standard one; javax.jnlp's ServiceManager returns the service
    // when Web Start launched the application.
    throw new UnavailableServiceException(name + " is not available: the application was not launched by Web Start");
  }
}
