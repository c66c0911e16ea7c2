/*
 * Bundles the inputs for creating a MIB as a Baja struct: an enterprise number (default 0), a file
 * name (default empty) and an SNMP version (default BSnmpVersions.v1), each held in a framework
 * property.
 */
package com.tridium.snmp.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCreateMibParameters extends BStruct {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//--------------------------------------------------------------------------
// enterprise

  public static final Property enterprise = newProperty(0, 0, null);

  /**
   * Plain int with no range facet, so 0 is simply the untouched default.
   */
  public int getEnterprise() { return getInt(enterprise); }

  public void setEnterprise(int v) { setInt(enterprise,v,null); }

//--------------------------------------------------------------------------
// fileName

  public static final Property fileName = newProperty(0, "", null);

  public String getFileName() { return getString(fileName); }

  public void setFileName(String v) { setString(fileName,v,null); }

//--------------------------------------------------------------------------
// version

  public static final Property version = newProperty(9, BSnmpVersions.v1, null);

  public BSnmpVersions getVersion() { return (BSnmpVersions)get(version); }

  public void setVersion(BSnmpVersions v) { set(version,v,null); }

//--------------------------------------------------------------------------
// Type

  public Type getType() { return TYPE; }
  /**
   * Registers the struct type with Baja; getType returns it.
   */
  public static final Type TYPE = Sys.loadType(BCreateMibParameters.class);

}
