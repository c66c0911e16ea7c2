package com.tridium.install.part;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.PartSpec;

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

  /** The kind and name of the part. */
  public PartSpec getPartSpec() { return new PartSpec(getType().getTypeSpec().toString(), getPartName()); }

  /** Does this part meet the dependency (same name, version in relation)? */
  public boolean meets(BDependency dep)
  {
    return getPartName().equals(dep.getPartName()) && dep.isMetBy(getVersion());
  }

  /** The installable that brings this part, where it was read from one; else null. */
  public com.tridium.install.installable.BInstallable getInstallable() { return installable; }
  public void setInstallable(com.tridium.install.installable.BInstallable installable) { this.installable = installable; }

  /** The short name of a kind of part: its type's name without "Part" (Module, Os, Nre, ...). */
  public static String getPartTypeShortName(Type partType)
  {
    String name = partType.getTypeName();
    return name.endsWith("Part") && name.length() > 4 ? name.substring(0, name.length() - 4) : name;
  }

  /** Can the part be installed by the platform tools? */
  public boolean isInstallable() { return true; }

  /** What the part needs installed with it (none unless the kind of part tells). */
  public BDependency[] getDependencyArray() { return new BDependency[0]; }

  /** Does the file name match the pattern ('*' and '?' wildcards, case ignored)? */
  public static boolean matchesName(String fileName, String pattern)
  {
    if (fileName == null || pattern == null) return false;
    StringBuffer re = new StringBuffer();
    for (int i=0; i<pattern.length(); ++i)
    {
      char c = pattern.charAt(i);
      if (c == '*') re.append(".*");
      else if (c == '?') re.append('.');
      else re.append(java.util.regex.Pattern.quote(String.valueOf(c).toLowerCase()));
    }
    return fileName.toLowerCase().matches(re.toString());
  }

  private com.tridium.install.installable.BInstallable installable;
}
