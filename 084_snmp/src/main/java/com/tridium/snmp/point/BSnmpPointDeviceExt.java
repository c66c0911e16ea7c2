package com.tridium.snmp.point;

import com.tridium.snmp.BSnmpDevice;
import com.tridium.snmp.datatypes.BMibListTable;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * BSnmpPointDeviceExt is the point device extension for SNMP devices
 *
 */
public class BSnmpPointDeviceExt
  extends BPointDeviceExt
{
  //////////////////////////////////////////////////////////////////////////
  // Topics
  //////////////////////////////////////////////////////////////////////////

  /**
   * Event topic indicating the MIB has been walked, and to tell
   * the points to populate with the new data.
   */
  public static final Topic mibWalkedEvent = newTopic(4, null);
  
  /**
   * Fire an event indicating the MIB has been walked, and to tell
   * the points to populate with the new data.
   */
  public void fireMibWalkedEvent(BMibListTable table)
  {
    // Listeners get the walked table as the event argument; points use it to fill in their values.
    fire(mibWalkedEvent, table, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpPointDeviceExt.class);

////////////////////////////////////////////////////////////////
// BDeviceExt Accessors
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getProxyExtType() { return BSnmpProxyExt.TYPE; }
  
  /**
   * New point folders created under this extension are SNMP folders.
   */
  @Override
  public Type getPointFolderType() { return BSnmpPointFolder.TYPE; }
  
  /**
   * This extension only belongs to SNMP devices; isParentLegal below enforces the same rule.
   */
  @Override
  public Type getDeviceType() { return BSnmpDevice.TYPE; }
  
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Any other parent is rejected, so getDevice() in the proxies can be cast to BSnmpDevice.
    return parent instanceof BSnmpDevice;
  }

  
}
