package com.tridium.platDaemon.ui.acctmgt;

/**
 * The member selection's request of the host's user accounts, as the user table asks them.
 */
final class BUserManagerMemberSelectionClosure
  extends BNativeUserTable.UsersMessage
{
  BUserManagerMemberSelectionClosure(BUserManager.MemberSelection parmSelection)
  {
  }
}
