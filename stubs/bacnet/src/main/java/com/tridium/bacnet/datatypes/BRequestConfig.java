// Stands in for a part this project does not ship (com.tridium.bacnet.datatypes).
package com.tridium.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRequestConfig is the base of the parameters of a request that a BACnet network runs as a
 * device manager job (BBacnetNetwork.submitDeviceManagerJob).
 */
public abstract class BRequestConfig
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRequestConfig.class);
}
