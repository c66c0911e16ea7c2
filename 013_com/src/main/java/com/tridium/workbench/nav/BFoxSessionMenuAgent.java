/*
 * Extends the generic session menu with session info, station save and station backup commands for
 * a fox session. The commands are built first and disabled when the session is not connected. They
 * are then appended after the items the superclass menu already holds, with a separator between
 * the info command and the save and backup pair.
 */
package com.tridium.workbench.nav;

import com.tridium.workbench.commands.SessionInfoCommand;

import javax.baja.naming.BISession;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.workbench.commands.StationBackupCommand;
import javax.baja.workbench.commands.StationSaveCommand;

/**
 * This class is a menu agent for fox sessions.
 *
 */
public class BFoxSessionMenuAgent
  extends BSessionMenuAgent
{

////////////////////////////////////////////////////////////////
// BMenuAgent
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  protected BMenu doMakeMenu(BWidget owner, BObject value, Context cx)
  {
    // The value must be a session; anything else fails this cast.
    BISession session = (BISession)value;

    // make the commands    
    Command sessionInfo  = new SessionInfoCommand(owner, value);
    Command save         = new StationSaveCommand(owner, value);
    Command backup       = new StationBackupCommand(owner, value);

    // disable if not connected
    if (!session.isConnected())
    {
      sessionInfo.setEnabled(false);
      save.setEnabled(false);
      backup.setEnabled(false);
    }
      
    // make the menu
    BMenu menu = super.doMakeMenu(owner, value, cx);
    menu.add(null, sessionInfo);
    menu.add(null, new BSeparator());
    menu.add(null, save);
    menu.add(null, backup);
    return menu;
  }
  
  public static final BFoxSessionMenuAgent INSTANCE = new BFoxSessionMenuAgent();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BFoxSessionMenuAgent.class);  
}
