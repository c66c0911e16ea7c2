package com.tridium.platform.license;

import com.tridium.sys.license.dom.Feature;
import com.tridium.sys.license.dom.VendorLicense;

import javax.baja.file.BIFile;
import javax.baja.sys.Context;

/**
 * LicenseInfo is a licence as the platform tools show and compare it: the vendor licence read
 * from a licence file.
 */
public class LicenseInfo
{
  public LicenseInfo(BIFile file)
    throws Exception
  {
    this(VendorLicense.make(file));
  }

  public LicenseInfo(VendorLicense license)
  {
    this.vendorLicense = license;
  }

  /** The brand the licence's brand feature names, or null. */
  public String getBrand()
  {
    Feature.Brand b = vendorLicense.getBrandFeature();
    // Null when the licence has no brand feature.
    return b == null ? null : b.getBrandId();
  }

  public boolean isExpired() { return vendorLicense.isExpired(); }

  /** "vendor version (host id)". */
  public String toString(Context cx)
  {
    // The " expired" suffix is added only for an expired licence, e.g. "vendor 1.0 (hostid)
    // expired".
    return vendorLicense.getVendor() + " " + vendorLicense.getVersion() + " (" + vendorLicense.getHostId() + ")" + (isExpired() ? " expired" : "");
  }

  public final VendorLicense vendorLicense;
}
