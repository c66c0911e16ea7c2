package com.tridium.install.installable;

import com.tridium.install.part.BModulePart;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModuleInstallable is an installed module, described by its part.
 */
public class BModuleInstallable
  extends BComponent
{
  public static final Property modulePart = newProperty(0, new BModulePart(), null);

  public BModulePart getModulePart() { return (BModulePart)get(modulePart); }
  public void setModulePart(BModulePart v) { set(modulePart, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleInstallable.class);
}
