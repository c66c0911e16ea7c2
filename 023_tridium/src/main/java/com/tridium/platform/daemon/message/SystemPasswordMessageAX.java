package com.tridium.platform.daemon.message;

import javax.baja.security.BPassword;

/**
 * SystemPasswordMessageAX asks the platform daemon whether its host still has the default
 * system password (no arguments), or sets a new one given the old (or, forced, without it).
 */
public class SystemPasswordMessageAX
  extends XmlResponseMessage
{
  /**
   * No arguments: the message is the plain query, which only asks whether the default password is
   * still set.
   */
  public SystemPasswordMessageAX() { this(null, null, false); }

  public SystemPasswordMessageAX(BPassword newPassword, BPassword oldPassword, boolean force)
  {
    this.newPassword = newPassword;
    this.oldPassword = oldPassword;
    this.force = force;
  }

  public String getMessageString()
  {
    // A null new password always makes the query, whatever the other arguments are.
    if (newPassword == null) return "systempwax";
    StringBuffer s = new StringBuffer("systempwax?update=true&new=").append(urlEncode(newPassword.getValue()));
    // The old password is left out when null, so a forced update can be sent without it.
    if (oldPassword != null) s.append("&old=").append(urlEncode(oldPassword.getValue()));
    // force is always sent, as "true" or "false".
    return s.append("&force=").append(force).toString();
  }

  private final BPassword newPassword;
  private final BPassword oldPassword;
  private final boolean force;
}
