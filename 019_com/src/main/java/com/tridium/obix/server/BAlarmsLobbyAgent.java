/*
 * Publishes the station's alarm service under the lobby name "alarms". It supplies the component
 * that the BShortcutLobbyAgent base exposes for that name.
 */
package com.tridium.obix.server;

import javax.baja.alarm.BAlarmService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmsLobbyAgent maps "alarms" URI into alarm system.
 */
public class BAlarmsLobbyAgent
  extends BShortcutLobbyAgent
{
  public static final Type TYPE = Sys.loadType(BAlarmsLobbyAgent.class);
  
//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// BShortcutLobbyAgent
////////////////////////////////////////////////////////////////

  public BComponent getComponent()
  {
    // Looks up the registered alarm service on every call rather than holding a reference.
    return Sys.getService(BAlarmService.TYPE);
  }
  
  public String getLobbyName() { return "alarms"; }

}
