package com.tridium.snmp;

import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A folder that groups snmp devices under a network or under another folder of this type.
 */
public class BSnmpDeviceFolder
  extends BDeviceFolder
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.snmp.BSnmpDeviceFolder(2979906276)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return The type for this component
   */
  public Type getType() { return TYPE; }
  
  /**
   * Singleton instance of this type
   */
  public static final Type TYPE = Sys.loadType(BSnmpDeviceFolder.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  /**
   * Legal parents are snmp networks or snmp device folders
   */
  public boolean isParentLegal(BComponent parent)
  {
    // Folders may nest to any depth, but only inside an snmp network or another folder of this
    // type.
    return  parent instanceof BSnmpNetwork || 
    parent instanceof BSnmpDeviceFolder;
  }
  
  /**
   * Restrict the creation of local device inside of this folder
   */
  public void checkAdd(String name, BValue child, int flags, BFacets facets, Context cx)
  {
    // An agent can only be added directly to the network, so adding one to this folder throws a
    // localized error.
    if (child instanceof BSnmpAgent)
      throw new LocalizableRuntimeException("snmp", "addLocalDeviceError");
  }
  
}
