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
  static Class deviceFolderClass;
  /**
   * The class is cached in a static field so the type is resolved once; the array descriptor goes
   * through loadClass with false, which returns the element class.
   */
  public static final Type TYPE = Sys.loadType((deviceFolderClass != null ? deviceFolderClass : (deviceFolderClass = loadClass("[Lcom.tridium.bacnetOws.BBacnetOwsDeviceFolder;", false))));

//////////////////////////////////////////////////////////////////
// Class loading
//////////////////////////////////////////////////////////////////

  static Class loadClass(String c, boolean b) {
    // Loads the named class and, when b is false, returns its component type, so "[Lx;" yields x
    // itself.
    try {
      Class cls = Class.forName(c);
      return (b ? cls : cls.getComponentType());
    }
    catch (ClassNotFoundException e) {
      // A missing class becomes an Error, so failure during static initialization stops the type
      // from loading at all.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Containment
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent parent)
  {
    // Folders may nest inside each other, but the chain must end at a BBacnetOwsNetwork for
    // owsNetwork() to cast.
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
    // Removing the generic device manager leaves only the workstation managers offered for this
    // folder.
    AgentList agents = super.getAgents(cx);
    agents.remove("bacnet:BacnetDeviceManager");
    return agents ;
  }

/**
 * String representation
 */
  public String toString(Context cx) { return "BBacnetOwsDeviceFolder:"+getName(); }

}
