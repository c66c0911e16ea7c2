package com.tridium.alarm.user;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * Interface for recipients that handle alarms on behalf of a user.
 *
 */
public interface BIUserAlarmRecipient
  extends BInterface
{
  /**
   * Handles one alarm on behalf of the given user; the user parameter is named context but is a
   * BUser.
   */
  public abstract void handleAlarmForUser(BUser context, BAlarmRecord alarm);
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIUserAlarmRecipient.class);

}
