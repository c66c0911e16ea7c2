package javax.baja.naming;

/**
 * UnknownSchemeException indicates that no ord scheme
 * is registered under the id used by a query.
 */
public class UnknownSchemeException
  extends UnresolvedException
{
  /**
   * The scheme id becomes the exception message, so it shows in the error text.
   */
  public UnknownSchemeException(String scheme, Throwable cause)
  {
    super(scheme, cause);
  }

  public UnknownSchemeException(String scheme)
  {
    super(scheme);
  }

  public UnknownSchemeException()
  {
    super();
  }
}
