package com.tridium.platDaemon.ui.acctmgt;

import com.tridium.platform.daemon.message.XmlResponseMessage;

/**
 * The member selection's request of the groups of every domain the host knows: "domain"
 * elements, each holding its "group" elements with name and sid.
 */
final class UserManagerMemberSelectionDomainGroupsMessage
  extends XmlResponseMessage
{
  /**
   * The selection is not kept. Every selection sends the same request.
   */
  UserManagerMemberSelectionDomainGroupsMessage(BUserManager.MemberSelection parmSelection)
  {
  }

  public final String getMessageString()
  {
    return "acctmgt?query=domaingroups";
  }
}
