package com.tridium.user;

import javax.baja.security.BPasswordHistory;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;

/**
 * Password settings of a single user: the password history, the expiration
 * time and a flag forcing a password reset at the next login.
 */
public class BUserPasswordConfiguration
  extends BComponent
  implements BIMixIn
{
  //region Property "passwordHistory"

  /**
   * Slot for the {@code passwordHistory} property.
   * A PasswordHistory element
   * @see #getPasswordHistory
   * @see #setPasswordHistory
   */
  public static final Property passwordHistory = newProperty(69, new BPasswordHistory(), null);

  /**
   * Get the {@code passwordHistory} property.
   * A PasswordHistory element
   * @see #passwordHistory
   */
  public BPasswordHistory getPasswordHistory() { return (BPasswordHistory)get(passwordHistory); }

  /**
   * Set the {@code passwordHistory} property.
   * A PasswordHistory element
   * @see #passwordHistory
   */
  public void setPasswordHistory(BPasswordHistory v) { set(passwordHistory, v, null); }

  //endregion

  //region Property "forceResetAtNextLogin"

  /**
   * Slot for the {@code forceResetAtNextLogin} property.
   * Forces the user to reset the password at the next login
   * @see #getForceResetAtNextLogin
   * @see #setForceResetAtNextLogin
   */
  public static final Property forceResetAtNextLogin = newProperty(0, false, null);

  /**
   * Get the {@code forceResetAtNextLogin} property.
   * Forces the user to reset the password at the next login
   * @see #forceResetAtNextLogin
   */
  public boolean getForceResetAtNextLogin() { return getBoolean(forceResetAtNextLogin); }

  /**
   * Set the {@code forceResetAtNextLogin} property.
   * Forces the user to reset the password at the next login
   * @see #forceResetAtNextLogin
   */
  public void setForceResetAtNextLogin(boolean v) { setBoolean(forceResetAtNextLogin, v, null); }

  //endregion

  //region Property "expiration"

  /**
   * Slot for the {@code expiration} property.
   * The point in time when the password is set to expire
   * @see #getExpiration
   * @see #setExpiration
   */
  public static final Property expiration = newProperty(0, BAbsTime.NULL, BFacets.make("fieldEditor", "wbutil:ExpirationFE"));

  /**
   * Get the {@code expiration} property.
   * The point in time when the password is set to expire
   * @see #expiration
   */
  public BAbsTime getExpiration() { return (BAbsTime)get(expiration); }

  /**
   * Set the {@code expiration} property.
   * The point in time when the password is set to expire
   * @see #expiration
   */
  public void setExpiration(BAbsTime v) { set(expiration, v, null); }

  //endregion

  //region Action "passwordModified"

  /**
   * Slot for the {@code passwordModified} action.
   * This is called when the parent BUser's password is modified.
   * @see #passwordModified()
   */
  public static final Action passwordModified = newAction(4, null);

  /**
   * Invoke the {@code passwordModified} action.
   * This is called when the parent BUser's password is modified.
   * @see #passwordModified
   */
  public void passwordModified() { invoke(passwordModified, null, null); }

  //endregion

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserPasswordConfiguration.class);

  //endregion

  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////

  public void doPasswordModified()
  {
    try
    {
      BUser user;
      String username = "";
      // Without a service configuration the history length is not capped by this method.
      int passwordHistoryLength = Integer.MAX_VALUE;
      // The service settings apply only when this mix-in is mounted under a BUser that sits
      // directly under a BUserService.
      if (isMounted() && getParent() instanceof BUser)
      {
        user = (BUser)getParent();
        username = user.getUsername();
        if (user.getParent() instanceof BUserService)
        {
          BUserService userService = (BUserService)user.getParent();
          BUserServicePasswordConfiguration[] uspcs = null;
          // When the service does not allow password features for this user, uspcs stays null.
          // Expiration is then left alone and the history length is not capped.
          if (userService.canUsePasswordFeatures(user))
            uspcs = (BUserServicePasswordConfiguration[])userService.getChildren(BUserServicePasswordConfiguration.class);
          if (uspcs != null && uspcs.length > 0)
          {
            // The expiration is refreshed only when one is already set. A null expiration means
            // the password never expires and stays that way.
            if (!getExpiration().isNull())
            {
              setExpiration(BAbsTime.now().add(uspcs[0].getExpirationInterval()));
            }
            // Only the first service configuration child is consulted.
            passwordHistoryLength = uspcs[0].getPasswordHistoryLength();
          }
        }
      }
      // Runs even when the parent check above failed. If the parent is not a BUser, the cast
      // throws, and the catch below only prints the stack trace.
      setPasswordHistory(getPasswordHistory().add(username, ((BUser)getParent()).getPassword(), passwordHistoryLength));
    }
    catch (Exception ex)
    {
      // Failures are printed and swallowed, so the action never reports an error to its caller.
      ex.printStackTrace();
    }
  }

  /**
   * Uses the same lexicon key as BUserServicePasswordConfiguration, so both show the same label.
   */
  public String getDisplayNameInParent(Context cx)
  {
    return Lexicon.make(getType().getModule(), cx).get("user.password.configuration");
  }

  ////////////////////////////////////////////////////////////////
  // BIMixIn interface
  ////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("keys.png");
}
