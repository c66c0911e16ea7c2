package com.tridium.oncalltest;

import com.tridium.alarm.user.BIUserAlarmRecipient;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * A user's alarm inbox for the tests: each alarm handed to it for a user adds a line
 * "user uuid" to its received property.
 */
public final class BTestUserInbox
  extends BComponent
  implements BIUserAlarmRecipient
{
  /**
   * Starts empty; each delivery appends one newline-ended line.
   */
  public static final Property received = newProperty(0, "", null);
  public String getReceived() { return getString(received); }
  public void setReceived(String v) { setString(received, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestUserInbox.class);

  /**
   * Synchronized because the read-append-write would lose a line when alarms for several users
   * arrive at once.
   */
  public synchronized void handleAlarmForUser(BUser user, BAlarmRecord alarm)
  {
    setReceived(getReceived() + user.getName() + ' ' + alarm.getUuid() + '\n');
  }
}
