package javax.baja.security;

/**
 * AuthenticationRealm is the scope in which a set of credentials
 * is valid, such as one host or station.  A realm that failed
 * authentication is handed back in AuthenticationException so
 * the caller can supply new credentials and try again.
 */
public interface AuthenticationRealm
{
  /**
   * Get the name of the realm.
   */
  public String getAuthenticationRealmName();

  /**
   * Get the credentials currently used in the realm.
   */
  public BICredentials getCredentials();

  /**
   * Set the credentials to use in the realm.
   */
  public void setCredentials(BICredentials credentials);

  /**
   * Get the name of the scheme the realm authenticates with
   * (for example "basic" or "kerberos").
   */
  public String getAuthenticationScheme();

  /**
   * Make empty credentials of the kind the realm's scheme takes.
   */
  public BICredentials makeCredentials();
}
