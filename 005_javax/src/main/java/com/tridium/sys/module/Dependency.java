/*
 * Value describing one module dependency: a required name, optional baja version, optional vendor
 * and vendor version. It also has a package-visible resolved NModule, set by the second
 * constructor or by same-package code.
 */
package com.tridium.sys.module;

import javax.baja.util.Version;

/**
 * Dependency models the dependencies between modules.
 */
public class Dependency
{
  public final String name;
  public final Version bajaVersion;
  public final String vendor;
  public final Version vendorVersion;

  NModule resolution;  

  public String toString()
  {
    StringBuffer s = new StringBuffer(name);

    if (bajaVersion != null)
      s.append('-').append(bajaVersion);

    // Vendor version prints only when a vendor is present; name "x", baja 1.0, vendor "v", vendor
    // version 2.0 and no resolution give x-1.0-v-2.0.
    if (vendor != null) {
      s.append('-').append(vendor);
      if (vendorVersion != null)
        s.append('-').append(vendorVersion);
    }

    if (resolution != null)
      s.append(" -> ").append(resolution);

    return s.toString();
  }

  public Dependency(String name, Version baja, String vendor, Version vendorVer)
  {
    this.name = name;
    this.bajaVersion = baja;
    this.vendor = vendor;
    this.vendorVersion = vendorVer;
  }

  public Dependency(String name, Version baja, String vendor, Version vendorVer, NModule res)
  {
    this(name, baja, vendor, vendorVer);
    this.resolution = res;
  }
}
