/*
 * A device folder for the operator workstation network. It may sit only under a BBacnetOwsNetwork
 * or under another such folder, so folders can nest beneath that network. It casts its enclosing
 * network to the workstation type and removes the generic BACnet device manager from the agents it
 * inherits.
 */
package com.tridium.bacnetOws;

import javax.baja.agent.AgentList;
import javax.baja.bacnet.BBacnetDeviceFolder;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BacnetOwsDeviceFolder
 */
public class BBacnetOwsDeviceFolder extends BBacnetDeviceFolder {

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  public BBacnetOwsDeviceFolder() {}

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  /**
   * @return the Type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetOwsDeviceFolder.class);

////////////////////////////////////////////////////////////////
// Containment
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent parent)
  {
    // Allowing another folder as parent lets subfolders nest; any other parent is refused.
    return (parent instanceof BBacnetOwsNetwork) ||
      (parent instanceof BBacnetOwsDeviceFolder);
  }

/**
 * @return the enclosing BBacnetOwsNetwork.
 */
  public final BBacnetOwsNetwork owsNetwork() {return (BBacnetOwsNetwork)getNetwork();}

/**
 *  Agents of the superclass without the generic BACnet device manager.
 */
  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    // The generic manager is removed by its type name, as the workstation network also does in its
    // own getAgents.
    agents.remove("bacnet:BacnetDeviceManager");
    return agents ;
  }

/**
 * String representation
 */
  public String toString(Context cx) { return "BBacnetOwsDeviceFolder:"+getName(); }

}
