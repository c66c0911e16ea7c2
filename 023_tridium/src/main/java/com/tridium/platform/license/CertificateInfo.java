package com.tridium.platform.license;

import com.tridium.sys.license.dom.VendorCertificate;

import javax.baja.file.BIFile;
import javax.baja.sys.Context;

/**
 * CertificateInfo is a vendor certificate as the platform tools show it: read from a
 * certificate file.
 */
public class CertificateInfo
{
  public CertificateInfo(BIFile file)
    throws Exception
  {
    this(VendorCertificate.make(file));
  }

  public CertificateInfo(VendorCertificate certificate)
  {
    this.vendorCertificate = certificate;
  }

  public String toString(Context cx)
  {
    // The vendor, with " expired" appended only when the certificate has expired, e.g. "vendor
    // expired".
    return vendorCertificate.getVendor() + (vendorCertificate.isExpired() ? " expired" : "");
  }

  public final VendorCertificate vendorCertificate;
}
