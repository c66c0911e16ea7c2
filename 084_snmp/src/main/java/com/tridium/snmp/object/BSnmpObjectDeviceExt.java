/*
 * Device extension that binds SNMP object proxies to an SNMP agent, declaring BSnmpAgent as its
 * device, BSnmpObjectExt as its proxy extension and BSnmpPointFolder as its folder type, and
 * refusing any parent that is not a BSnmpAgent.
 */
package com.tridium.snmp.object;

import com.tridium.snmp.BSnmpAgent;
import com.tridium.snmp.point.BSnmpPointFolder;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Device extension for an SnmpAgent used to monitor and control
 * SNMP target objects.
 *
 */

public class BSnmpObjectDeviceExt
  extends BPointDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpObjectDeviceExt.class);

  public Type getDeviceType() { return BSnmpAgent.TYPE; }
  public Type getProxyExtType() { return BSnmpObjectExt.TYPE; }

  public Type getPointFolderType() { return BSnmpPointFolder.TYPE; }

  public boolean isParentLegal(BComponent comp)
  {
    return comp instanceof BSnmpAgent;
  }
}
