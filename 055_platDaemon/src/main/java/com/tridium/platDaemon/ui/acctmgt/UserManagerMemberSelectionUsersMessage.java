package com.tridium.platDaemon.ui.acctmgt;

/**
 * The member selection's request of the host's user accounts, as the user table asks them.
 */
final class UserManagerMemberSelectionUsersMessage
  extends BNativeUserTable.UsersMessage
{
  /**
   * The selection is not kept. The request is the user table's "acctmgt?query=users".
   */
  UserManagerMemberSelectionUsersMessage(BUserManager.MemberSelection parmSelection)
  {
  }
}
