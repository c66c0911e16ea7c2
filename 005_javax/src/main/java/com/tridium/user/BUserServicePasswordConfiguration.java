package com.tridium.user;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Password settings kept on the user service and applied to its users.
 */
public class BUserServicePasswordConfiguration
  extends BComponent
  implements BIMixIn
{
  //region Property "expirationInterval"

  /**
   * Slot for the {@code expirationInterval} property.
   * Passwords expire after a specified time
   * @see #getExpirationInterval
   * @see #setExpirationInterval
   */
  public static final Property expirationInterval = newProperty(0, BRelTime.makeDays(365), BFacets.make("showDay", BBoolean.TRUE));

  /**
   * Get the {@code expirationInterval} property.
   * Passwords expire after a specified time
   * @see #expirationInterval
   */
  public BRelTime getExpirationInterval() { return (BRelTime)get(expirationInterval); }

  /**
   * Set the {@code expirationInterval} property.
   * Passwords expire after a specified time
   * @see #expirationInterval
   */
  public void setExpirationInterval(BRelTime v) { set(expirationInterval, v, null); }

  //endregion

  //region Property "warningPeriod"

  /**
   * Slot for the {@code warningPeriod} property.
   * Period before the expiration date in which the user is warned
   * @see #getWarningPeriod
   * @see #setWarningPeriod
   */
  public static final Property warningPeriod = newProperty(0, BRelTime.makeDays(30), BFacets.make("showDay", BBoolean.TRUE));

  /**
   * Get the {@code warningPeriod} property.
   * Period before the expiration date in which the user is warned
   * @see #warningPeriod
   */
  public BRelTime getWarningPeriod() { return (BRelTime)get(warningPeriod); }

  /**
   * Set the {@code warningPeriod} property.
   * Period before the expiration date in which the user is warned
   * @see #warningPeriod
   */
  public void setWarningPeriod(BRelTime v) { set(warningPeriod, v, null); }

  //endregion

  //region Property "passwordHistoryLength"

  /**
   * Slot for the {@code passwordHistoryLength} property.
   * Number of previous passwords kept in a user's password history
   * @see #getPasswordHistoryLength
   * @see #setPasswordHistoryLength
   */
  public static final Property passwordHistoryLength = newProperty(0, 0, BFacets.make("min", BInteger.make(0), "max", BInteger.make(10)));

  /**
   * Get the {@code passwordHistoryLength} property.
   * Number of previous passwords kept in a user's password history
   * @see #passwordHistoryLength
   */
  public int getPasswordHistoryLength() { return getInt(passwordHistoryLength); }

  /**
   * Set the {@code passwordHistoryLength} property.
   * Number of previous passwords kept in a user's password history
   * @see #passwordHistoryLength
   */
  public void setPasswordHistoryLength(int v) { setInt(passwordHistoryLength, v, null); }

  //endregion

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserServicePasswordConfiguration.class);

  //endregion

  public String getDisplayNameInParent(Context cx)
  {
    // Same lexicon key as the per-user configuration, so both share one display name.
    return Lexicon.make(getType().getModule(), cx).get("user.password.configuration");
  }

  ////////////////////////////////////////////////////////////////
  // BIMixIn interface
  ////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("keys.png");
}
