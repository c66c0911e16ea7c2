package javax.baja.security;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Localizable;
import javax.baja.util.Lexicon;

/**
 * Exception thrown when an authentication failure occurs.
 */
public class AuthenticationException extends BajaRuntimeException implements Localizable
{
  /**
   * Method to get localized text to display to user.
   * Default implementation returns canned text
   * such as "Authentication Exception".  Sub-classes
   * should override.  Subclasses may use any module's
   * x.lexicon file.
   */
  public String toString(Context cx)
  {
    // The text comes from the "baja" lexicon for the caller's context and does not include the
    // message or the realm.
    return Lexicon.make("baja", cx).getText("AuthenticationException");
  }

  /**
   * Get the authentication realm.
   */
  public AuthenticationRealm getAuthenticationRealm() { return authenticationRealm; }

  /**
   * Constructor.
   */
  public AuthenticationException(String msg, Throwable cause, AuthenticationRealm authenticationRealm)
  {
    super(msg, cause);
    this.authenticationRealm = authenticationRealm;
  }

  /**
   * Constructor.
   */
  public AuthenticationException(AuthenticationRealm authenticationRealm)
  {
    // The message and cause are left unset, and only the realm is kept.
    this.authenticationRealm = authenticationRealm;
  }

  /**
   * Constructor.
   */
  public AuthenticationException(AuthenticationRealm authenticationRealm, Throwable cause)
  {
    super(cause);
    this.authenticationRealm = authenticationRealm;
  }

  /**
   * Constructor.
   */
  public AuthenticationException(String msg)
  {
    // No realm is given, so getAuthenticationRealm returns null.
    super(msg);
  }

  /**
   * Constructor.
   */
  public AuthenticationException()
  {
  }

  private AuthenticationRealm authenticationRealm;
}
