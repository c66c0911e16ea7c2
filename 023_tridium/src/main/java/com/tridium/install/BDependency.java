package com.tridium.install;

import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BDependency is a part that an installation needs: its name, version and how an installed
 * version must relate to it, and the type of the part.
 */
public class BDependency
  extends BStruct
{
  public static final Property partName = newProperty(0, "", null);
  public static final Property version = newProperty(0, BVersion.DEFAULT, null);
  public static final Property versionRelation = newProperty(0, BVersionRelation.atLeast, null);
  public static final Property partTypeSpec = newProperty(0, "", null);

  public String getPartName() { return getString(partName); }
  public void setPartName(String v) { setString(partName, v, null); }
  public BVersion getVersion() { return (BVersion)get(version); }
  public void setVersion(BVersion v) { set(version, v, null); }
  public BVersionRelation getVersionRelation() { return (BVersionRelation)get(versionRelation); }
  public void setVersionRelation(BVersionRelation v) { set(versionRelation, v, null); }
  public String getPartTypeSpec() { return getString(partTypeSpec); }
  public void setPartTypeSpec(String v) { setString(partTypeSpec, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDependency.class);

  public BDependency() {}

  public BDependency(String name, BVersion v, BTypeSpec typeSpec)
  {
    this(name, v, BVersionRelation.atLeast, typeSpec);
  }

  public BDependency(String name, BVersion v, String typeSpec)
  {
    this(name, v, BVersionRelation.atLeast, typeSpec);
  }

  public BDependency(String name, BVersion v, BVersionRelation rel, BTypeSpec typeSpec)
  {
    this(name, v, rel, typeSpec.toString());
  }

  /**
   * The part type given as its type spec text ("platform:OsPart").
   */
  public BDependency(String name, BVersion v, BVersionRelation rel, String typeSpec)
  {
    setPartName(name);
    setVersion(v);
    setVersionRelation(rel);
    setPartTypeSpec(typeSpec);
  }

  /**
   * True when an installed version of the part meets this dependency.
   */
  public boolean isMetBy(BVersion installed)
  {
    int c = installed.compareTo(getVersion());
    return getVersionRelation() == BVersionRelation.exact ? c == 0 : c >= 0;
  }

  public String toString()
  {
    return getPartName() + (getVersionRelation() == BVersionRelation.exact ? "=" : ">=") + getVersion();
  }
}
