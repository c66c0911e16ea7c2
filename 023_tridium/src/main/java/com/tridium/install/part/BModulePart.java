package com.tridium.install.part;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModulePart is the module part of a platform: a module's name and version, when it was built,
 * whether its file holds its manifest, and the modules it depends on (from its manifest).
 */
public class BModulePart
  extends BPart
{
  public static final Property buildAbsTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getBuildAbsTime() { return (BAbsTime)get(buildAbsTime); }
  public void setBuildAbsTime(BAbsTime v) { set(buildAbsTime, v, null); }

  public static final Property status = newProperty(0, BModuleStatus.ok, null);
  public BModuleStatus getStatus() { return (BModuleStatus)get(status); }
  public void setStatus(BModuleStatus v) { set(status, v, null); }

  public BModulePart() {}

  public BModulePart(String name, BVersion v) { super(name, v); }

  public BModulePart(String name, BVersion v, BDependency[] dependencies)
  {
    super(name, v);
    this.dependencies = dependencies;
  }

  /** The modules this module depends on, as its manifest names them. */
  public BDependency[] getDependencyArray() { return dependencies; }

  public void setDependencyArray(BDependency[] dependencies) { this.dependencies = dependencies; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModulePart.class);

  private BDependency[] dependencies = new BDependency[0];
}
