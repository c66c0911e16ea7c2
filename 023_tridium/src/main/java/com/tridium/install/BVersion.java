package com.tridium.install;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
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
    this.vendor = vendor == null ? "" : vendor;
    this.version = new Version(version);
  }

  public BVersion(String version) { this("", version); }

  public static BVersion makeZero() { return ZERO; }

  public String getVendor() { return vendor; }

  public Version getVendorVersion() { return version; }

  /**
   * Compare the version numbers (the vendor plays no part).
   */
  public int compareTo(BVersion v) { return version.compareTo(v.version); }

  public boolean equals(Object o)
  {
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
    int sp = s.lastIndexOf(' ');
    try
    {
      return sp < 0 ? new BVersion(s) : new BVersion(s.substring(0, sp).trim(), s.substring(sp+1));
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid version: " + s);
    }
  }

  public String toString() { return version.toString(); }

  public Type getType() { return TYPE; }

  private final String vendor;
  private final Version version;

  private static final BVersion ZERO = new BVersion("", "0");
  public static final BVersion DEFAULT = ZERO;
  public static final Type TYPE = Sys.loadType(BVersion.class);
}
