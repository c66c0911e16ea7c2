package com.tridium.install;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

/**
 * BVersion is a dotted version number with the vendor that numbers it; encoded as
 * "vendor version", or the version alone when there is no vendor.
 */
public final class BVersion
  extends BSimple
{
  public BVersion(String vendor, String version)
  {
    // A null vendor is kept as "", so vendor is never null, and equals, hashCode and the encoding
    // rely on that.
    this.vendor = vendor == null ? "" : vendor;
    this.version = new Version(version);
  }

  public BVersion(String version) { this("", version); }

  public static BVersion makeZero() { return ZERO; }

  /** "name version" (the name alone where the version is null or zero). */
  public static String formatNameVersion(String name, BVersion v, Context cx)
  {
    // A zero version is left out: "nre" with 0 gives "nre", with 4.10 gives "nre 4.10".
    return v == null || v.isZero() ? name : name + " " + v;
  }

  /** "name version" of the part. */
  public static String formatNameVersion(com.tridium.install.part.BPart part, Context cx)
  {
    return formatNameVersion(part.getPartName(), part.getVersion(), cx);
  }

  public boolean isZero() { return version.equals(ZERO.version); }

  /** The version number as text. */
  public String getVendorVersionString() { return version.toString(); }

  /** Does this version stand in the relation to the version given (as a dependency on it would be met)? */
  public boolean meetsVersionRequirement(BVersion v, javax.baja.platform.install.BVersionRelation rel)
  {
    return new BDependency("", v, rel, "").isMetBy(this);
  }

  /** Requirement results of checkVersionRequirement. */
  public static final int OLDER = 1, SAME = 2, NEWER = 4, OTHER_VENDOR = 8;

  /**
   * How the given version stands to this one: OTHER_VENDOR where both name a vendor and they
   * differ, else OLDER, SAME or NEWER by number.
   */
  public int checkVersionRequirement(BVersion v)
  {
    // An empty vendor on either side matches any vendor.
    if (vendor.length() > 0 && v.vendor.length() > 0 && !vendor.equals(v.vendor)) return OTHER_VENDOR;
    // Compares the given version to this one: given 4.1 against this 4.2 is OLDER.
    int c = v.version.compareTo(version);
    return c < 0 ? OLDER : c == 0 ? SAME : NEWER;
  }

  public String getVendor() { return vendor; }

  public Version getVendorVersion() { return version; }

  /**
   * Compare the version numbers (the vendor plays no part).
   */
  public int compareTo(BVersion v) { return version.compareTo(v.version); }

  public boolean equals(Object o)
  {
    // Unlike compareTo, the vendor counts here, so two versions can compare as 0 yet be unequal.
    return o instanceof BVersion && ((BVersion)o).vendor.equals(vendor) && ((BVersion)o).version.equals(version);
  }

  public int hashCode() { return vendor.hashCode() ^ version.hashCode(); }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString()
  {
    return vendor.length() == 0 ? version.toString() : vendor + " " + version;
  }

  public BObject decodeFromString(String s) throws IOException
  {
    s = s.trim();
    // The last space splits the text, so a vendor may hold spaces: "My Vendor 4.1.2" gives vendor
    // "My Vendor" and version 4.1.2.
    int sp = s.lastIndexOf(' ');
    try
    {
      return sp < 0 ? new BVersion(s) : new BVersion(s.substring(0, sp).trim(), s.substring(sp+1));
    }
    catch (RuntimeException e)
    {
      // Any runtime failure while parsing the text becomes an IOException naming it.
      throw new IOException("Invalid version: " + s);
    }
  }

  public String toString() { return version.toString(); }

  public Type getType() { return TYPE; }

  private final String vendor;
  private final Version version;

  public static final BVersion ZERO = new BVersion("", "0");
  public static final BVersion DEFAULT = ZERO;
  public static final Type TYPE = Sys.loadType(BVersion.class);
}
