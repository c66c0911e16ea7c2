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
  static Class bSnmpObjectDeviceExtClass;
  public static final Type TYPE = Sys.loadType((bSnmpObjectDeviceExtClass == null)? (bSnmpObjectDeviceExtClass = loadClass("com.tridium.snmp.object.BSnmpObjectDeviceExt")):bSnmpObjectDeviceExtClass);

  /**
   * Ties this extension to SNMP agents: the devices, proxy extensions and point folders under it
   * must be the SNMP types returned here.
   */
  public Type getDeviceType() { return BSnmpAgent.TYPE; }
  public Type getProxyExtType() { return BSnmpObjectExt.TYPE; }

  public Type getPointFolderType() { return BSnmpPointFolder.TYPE; }

  /**
   * Only a BSnmpAgent may hold this extension.
   */
  public boolean isParentLegal(BComponent comp)
  {
    return comp instanceof BSnmpAgent;
  }
  static Class loadClass(String className){try{return Class.forName(className);}catch(ClassNotFoundException x){throw new NoClassDefFoundError(x.getMessage());}}
}
