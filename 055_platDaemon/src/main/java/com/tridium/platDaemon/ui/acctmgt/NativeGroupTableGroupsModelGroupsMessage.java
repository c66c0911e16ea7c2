package com.tridium.platDaemon.ui.acctmgt;

import com.tridium.platform.daemon.message.XmlResponseMessage;

/**
 * The groups model's request of the host's local groups: "group" elements with name, sid,
 * canDelete and canModify, under a root whose canModify says whether groups may be changed.
 */
final class NativeGroupTableGroupsModelGroupsMessage
  extends XmlResponseMessage
{
  /**
   * The model is not kept. Every model sends the same request.
   */
  NativeGroupTableGroupsModelGroupsMessage(BNativeGroupTable.GroupsModel parmModel)
  {
  }

  public final String getMessageString()
  {
    return "acctmgt?query=groups";
  }
}
