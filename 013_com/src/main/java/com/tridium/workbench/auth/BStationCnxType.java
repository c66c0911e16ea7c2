package com.tridium.workbench.auth;

import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Token for fox connection type.
 */
public class BStationCnxType
  extends BObject
{

////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////

  /** Type for BStationCnxType. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final Type TYPE = Sys.loadType(BStationCnxType.class);

  /** Get the instance's runtime type. */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructor 
////////////////////////////////////////////////////////////////

  public BStationCnxType() {}

////////////////////////////////////////////////////////////////
// BObject 
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return BIcon.std("fox.png"); }

}
