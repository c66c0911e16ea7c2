package com.tridium.install.part;

import com.tridium.install.BVersion;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPart is one installed piece of a platform (operating system, processor, runtime, virtual
 * machine, brand, module) with its name and version. A part without a name is null: not
 * installed.
 */
public abstract class BPart
  extends BStruct
{
  public static final Property partName = newProperty(0, "", null);
  public static final Property version = newProperty(0, BVersion.DEFAULT, null);

  public String getPartName() { return getString(partName); }
  public void setPartName(String v) { setString(partName, v, null); }
  public BVersion getVersion() { return (BVersion)get(version); }
  public void setVersion(BVersion v) { set(version, v, null); }

  public boolean isNull() { return getPartName().length() == 0; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPart.class);

  protected BPart() {}

  protected BPart(String name, BVersion v)
  {
    setPartName(name);
    setVersion(v);
  }

  public String toString() { return getPartName() + " " + getVersion(); }
}
