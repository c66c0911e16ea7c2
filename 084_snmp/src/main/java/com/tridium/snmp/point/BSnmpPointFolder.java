package com.tridium.snmp.point;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpPointFolder is the point folder for SNMP
 *
 */
public class BSnmpPointFolder
  extends BPointFolder
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  /**
   * Registers the folder type that BSnmpPointDeviceExt reports as its point folder type.
   */
  public static final Type TYPE = Sys.loadType(BSnmpPointFolder.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
