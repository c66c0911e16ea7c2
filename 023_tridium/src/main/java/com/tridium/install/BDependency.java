package com.tridium.install;

import java.util.Comparator;

import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;

import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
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
  /**
   * An empty type spec means the dependency names no part type; getPartType then returns null.
   */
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

  /** A dependency on at least version 0 of the module of the name. */
  public static BDependency forModule(String moduleName)
  {
    // Version zero with at least is met by any installed version, and toString prints the bare
    // name.
    return new BDependency(moduleName, BVersion.ZERO, BVersionRelation.atLeast, BModulePart.TYPE.getTypeSpec());
  }

  /** A dependency on the part's name and version, in the relation given. */
  /** A dependency on exactly the version of the part. */
  public static BDependency forPart(BPart part)
  {
    return forPart(part, BVersionRelation.exact);
  }

  public static BDependency forPart(BPart part, BVersionRelation rel)
  {
    return new BDependency(part.getPartName(), part.getVersion(), rel, part.getType().getTypeSpec());
  }

  /** The part kind and name the dependency is on. */
  public PartSpec getPartSpec() { return new PartSpec(getPartTypeSpec(), getPartName()); }

  /** The type of the part the dependency is on, or null where it names none. */
  public Type getPartType()
  {
    try
    {
      // An empty spec and a type that cannot be found both give null, so callers cannot tell them
      // apart.
      return getPartTypeSpec().length() == 0 ? null : Sys.getType(getPartTypeSpec());
    }
    catch (TypeNotFoundException e)
    {
      return null;
    }
  }

  /**
   * True when an installed version of the part meets this dependency.
   */
  public boolean isMetBy(BVersion installed)
  {
    // c is the installed version against the required one. Exact needs 0, maximum needs 0 or less,
    // and any other relation needs 0 or more. Required 4.2 with installed 4.3 meets at least only.
    int c = installed.compareTo(getVersion());
    if (getVersionRelation() == BVersionRelation.exact) return c == 0;
    if (getVersionRelation() == BVersionRelation.maximum) return c <= 0;
    return c >= 0;
  }

  /** Is it a dependency on one of the platform's own parts (operating system, processor, runtime, virtual machine)? */
  public boolean isPlatformDependency()
  {
    Type t = getPartType();
    // Type.is also accepts subtypes of these four part types.
    return t != null && (t.is(com.tridium.install.part.BOsPart.TYPE) || t.is(com.tridium.install.part.BArchPart.TYPE)
      || t.is(com.tridium.install.part.BNrePart.TYPE) || t.is(com.tridium.install.part.BVmPart.TYPE));
  }

  /** Does meeting this dependency also meet the other one on the same part (a higher minimum)? */
  public boolean supersedes(BDependency other)
  {
    // An exact dependency supersedes when its version meets the other one, so =4.3 supersedes
    // >=4.2. Part names are not compared.
    if (getVersionRelation() == BVersionRelation.exact) return other.isMetBy(getVersion());
    // Otherwise only the same relation with a strictly higher version counts; equal versions do
    // not.
    return getVersionRelation() == other.getVersionRelation() && getVersion().compareTo(other.getVersion()) > 0;
  }

  public String toString()
  {
    // Any relation other than exact or maximum prints as ">=".
    String rel = getVersionRelation() == BVersionRelation.exact ? "=" : getVersionRelation() == BVersionRelation.maximum ? "<=" : ">=";
    // A zero at-least dependency prints as the name alone. Others print as name, relation and
    // version, such as "x>=1.0".
    return getPartName() + (getVersion().isZero() && rel.equals(">=") ? "" : rel + getVersion());
  }

  /** Orders dependencies by part name, then version. */
  public static final Comparator COMPARATOR = new Comparator()
  {
    public int compare(Object a, Object b)
    {
      BDependency x = (BDependency)a, y = (BDependency)b;
      // Type spec and relation are ignored, so dependencies differing only in those compare as
      // equal.
      int c = x.getPartName().compareTo(y.getPartName());
      return c != 0 ? c : x.getVersion().compareTo(y.getVersion());
    }
  };
}
