/*
 * A plain BObject type whose only behavior, beyond reporting its Type, is returning the standard
 * device.png icon.
 */
package com.tridium.workbench.auth;

import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDeviceCnxType extends BObject {

  public Type getType() {return TYPE;}
  public static final Type TYPE = Sys.loadType(com.tridium.workbench.auth.BDeviceCnxType.class);

  public BIcon getIcon() { return BIcon.std("device.png"); }

}
