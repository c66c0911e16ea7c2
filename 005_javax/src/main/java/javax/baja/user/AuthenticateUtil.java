/*
 * Checks a username and clear-text password against a user service and returns the user on
 * success. A matched password updates the user's authentication state and records a successful
 * audit. Any other outcome ends in an AuthenticationException.
 */
package javax.baja.user;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.Context;

public class AuthenticateUtil
{
  public static BUser authenticateUsernameAndPassword(String user,
                                                      String password,
                                                      BUserService userService,
                                                      Context cx)
    throws AuthenticationException
  {
    BUser u = userService.getUser(user);
    // An unknown user, or one the service refuses to let log in, skips authenticateFailed and the
    // audit and goes straight to the exception.
    if (u != null && userService.canLogin(u))
    {
      if (u.getPassword().validate(password))
      {
        u.authenticateOk(userService);
        userService.auditLoginAttempt(true, u, cx);
        return u;
      }
      else
      {
        u.authenticateFailed(userService);
        userService.auditLoginAttempt(false, u, cx);
      }
    }
    // Both failure paths throw the same exception with no message, so callers cannot tell which
    // check failed.
    throw new AuthenticationException();
  }
}
