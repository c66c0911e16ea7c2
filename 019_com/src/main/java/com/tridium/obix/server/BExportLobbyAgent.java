/*
 * Publishes the oBIX network's exports component under the lobby name "continuousControl". The
 * BShortcutLobbyAgent base exposes it.
 */
package com.tridium.obix.server;

import javax.baja.obix.driver.BObixNetwork;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BExportLobbyAgent maps "continuousControl" URI into the oBIX network's exports.
 */
public class BExportLobbyAgent
  extends BShortcutLobbyAgent
{
  public static final Type TYPE = Sys.loadType(BExportLobbyAgent.class);
  
//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// BShortcutLobbyAgent
////////////////////////////////////////////////////////////////
  
  public BComponent getComponent()
  {        
    // Looks up the network service on every call; the registered service must be a BObixNetwork,
    // or the cast throws.
    BObixNetwork network = (BObixNetwork)Sys.getService(BObixNetwork.TYPE);
    return network.getExports();
  }
  
  public String getLobbyName()
  {
    return "continuousControl";
  }
}
