package com.tridium.install.part;

import com.tridium.install.BVersion;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVmPart is the virtual machine part of a platform; unspecified when no particular machine is
 * required.
 */
public class BVmPart
  extends BPart
{
  public static final Property unspecified = newProperty(0, false, null);

  public boolean getUnspecified() { return getBoolean(unspecified); }
  public void setUnspecified(boolean v) { setBoolean(unspecified, v, null); }

  public BVmPart() {}

  public BVmPart(String name, BVersion v) { super(name, v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVmPart.class);
}
