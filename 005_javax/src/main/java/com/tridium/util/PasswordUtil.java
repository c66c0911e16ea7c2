package com.tridium.util;

import javax.baja.security.BPassword;
import javax.baja.sys.Sys;

/**
 * Utilities for handling substitute password values.
 */
public class PasswordUtil
{

  /**
   * Constant that contains a BPassword that represents the substitute value that
   * is used to identify a password value supposed to be sanitized.  The value contained in this
   * object equals the ascii control character for val=26 which is a non printable character.
   */
  public static final BPassword SUBSTITUTE_PASSWORD = BPassword.make(""+(char)26, "plain/text");

  /**
   * Slot metadata key used to skip encoding of sensitive values.
   */
  public static final String SKIP_ENCODING_SENSITIVE_KEY =  "skipEncodingSensitive";

  /**
   * Holds Boolean.TRUE only on threads that have been allowed. Clearing stores null, not FALSE.
   */
  private static final ThreadLocal allowSubstitutePasswordPersistence = new ThreadLocal();

  /**
   * Stays false until the first call made inside a station. Once it is true it is never reset.
   */
  private static volatile boolean checkForSubstitutePasswords = false;

  /**
   * Allow or disallow substitute password values on the current thread.
   * Has no effect outside of a station.
   */
  public static void setAllowSubstitutePasswordValuesOnThread(boolean allow)
  {
    // Outside a station the call returns without changing any state, because substitutes are
    // always allowed there.
    if (Sys.getStation() == null) return;

    checkForSubstitutePasswords = true;
    if (allow)
    {
      allowSubstitutePasswordPersistence.set(Boolean.TRUE);
    }
    else
    {
      allowSubstitutePasswordPersistence.set(null);
    }
  }

  /**
   * Return true if substitute password values are allowed on the current thread.
   */
  public static boolean isSubstitutePasswordValueAllowedOnThread()
  {
    // Outside a station this always returns true. Inside a station it returns true only when the
    // current thread set TRUE itself.
    boolean isAllowed = false;// assumption is that substitute password values are not to be used unless specifically allowed
    if (Sys.getStation() == null // Remove safety checks if not within a station's execution context
       // or if use of substitute passwords has been allowed on this thread
       || checkForSubstitutePasswords && allowSubstitutePasswordPersistence.get() == Boolean.TRUE
        ) isAllowed = true;

    return isAllowed;
  }

  /**
   * Convenience method callers do not need to see SUBSTITUTE_PASSWORD constant to use.
   *
   * Returns the password that is valid based on if the substitute password value is allowed to pass through on the thread.
   */
  public static BPassword toAcceptableForm(BPassword sanitize, BPassword real)
  {
    // The sanitized value is swapped for the real one only when substitutes are not allowed and
    // the value equals the substitute marker. Otherwise it is returned unchanged.
    if (!isSubstitutePasswordValueAllowedOnThread() && sanitize.validate(SUBSTITUTE_PASSWORD.getValue()))
    {
      return real;
    }
    return sanitize;
  }

}
