/*
 * Shows a session's info in the dialog agent registered for that info's type. doInvoke does
 * nothing unless base is a BSession with non-null info and an agent is found. It returns null in
 * every case.
 */
package com.tridium.workbench.commands;

import com.tridium.util.BSessionInfo;
import com.tridium.workbench.util.BSessionInfoDialog;

import javax.baja.agent.AgentList;
import javax.baja.naming.BSession;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * SessionInfoCommand displays the session info of a session using
 * the dialog agent registered for the session info's type.
 *
 * @see com.tridium.util.BSessionInfo
 * @see com.tridium.workbench.util.BSessionInfoDialog
 */
public class SessionInfoCommand
  extends Command
{

  public SessionInfoCommand(BWidget owner, BObject base)
  {
    super(owner, UiLexicon.bajaui, "commands.sessionInfo");
    this.base = base;
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    if (base instanceof BSession)
    {
      BSessionInfo sessionInfo = ((BSession)base).getSessionInfo();
      if (sessionInfo != null)
      {
        BSessionInfoDialog dialog = getDialog(sessionInfo);
        if (dialog != null)
          dialog.show(sessionInfo);
      }
    }
    
    return null;
  }

  private final BSessionInfoDialog getDialog(BSessionInfo sessionInfo)
  {
    BSessionInfoDialog dialog = null;
    // When several specific agents are registered, the first in the list is used, and its instance
    // is cast to BSessionInfoDialog; a null or empty list gives no dialog.
    AgentList list = Sys.getRegistry().getSpecificAgents(sessionInfo.getType().getTypeInfo());
    if ((list != null) && (list.size() != 0))
      dialog = (BSessionInfoDialog)list.get(0).getInstance();
    return dialog;
  }

  BObject base;
}
