package com.tridium.workbench.auth;

import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Token for platform connection type.
 */
public class BPlatformCnxType
  extends BObject
{

////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////

  /** Type for BPlatformCnxType. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final Type TYPE = Sys.loadType(BPlatformCnxType.class);

  /** Get the instance's runtime type. */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructor 
////////////////////////////////////////////////////////////////

  public BPlatformCnxType() {}

////////////////////////////////////////////////////////////////
// BObject 
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return BIcon.std("platform.png"); }

}
