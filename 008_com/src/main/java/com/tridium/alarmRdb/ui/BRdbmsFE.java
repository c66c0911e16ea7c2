package com.tridium.alarmRdb.ui;

import com.tridium.workbench.fieldeditors.BComponentNamePickerFE;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDriverContainer;
import javax.baja.nre.util.Array;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRdbmsFE
 */
public class BRdbmsFE extends BComponentNamePickerFE
{
  public Type getType() { return TYPE; }

  /** Get the Rdbms driver type name from the RDBMS_TYPE facet
   * or null if none
   */
  private String getRdbmsTypeName()
  {
    // A missing RDBMS_TYPE facet yields null, which makes list() include devices of every driver
    // type.
    BObject rdbmsType = getCurrentContext().getFacet("RDBMS_TYPE");
    if(rdbmsType==null)return null;
    return rdbmsType.toString();
  }

  /*
   * Build a list of rdb network dbs
   * if getRdbmsTypeName is non-null only
   * include dbs of that driver type
   */
  public BComponent[] list() throws Exception
  {
    String typeName = getRdbmsTypeName();
    Array a = new Array(BComponent.class);

    // get driver container
    BDriverContainer driver =
      (BDriverContainer)loadService(BDriverContainer.TYPE);
    // Leases the container so its networks are loaded before the children are read; each network
    // and device below is leased for the same reason.
    driver.lease();

    // get rdb networks
    BRdbmsNetwork[] networks =
      (BRdbmsNetwork[])driver.getChildren(BRdbmsNetwork.class);
    // get networks' dbs
    for(int n=0; n<networks.length; n++)
    {
      networks[n].lease();
      BDevice[] devices = networks[n].getDevices();
      for(int d=0; d<devices.length; d++)
      {
        devices[d].lease();
        // Matches on the device's full type string, so the facet value must be written in the same
        // form as Type.toString().
        if(typeName==null || devices[d].getType().toString().equals(typeName))
          a.add(devices[d]);
      }
    }
    // Trims the array to the devices actually added; with no networks or no matches the result is
    // an empty array.
    return (BComponent[])a.trim();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BRdbmsFE.class);

}
