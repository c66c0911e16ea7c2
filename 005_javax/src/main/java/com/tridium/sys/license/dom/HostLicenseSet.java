package com.tridium.sys.license.dom;

import java.util.Iterator;

/**
 * HostLicenseSet is the physical set of VendorLicenses imported
 * for a *particular* host ID.
 *
 */ 
public class HostLicenseSet
   extends LicenseSet
{

///////////////////////////////////////////////////////////////
// license info
///////////////////////////////////////////////////////////////  
  
  /**
   * Get the host ID for this license set.
   */
  public String getHostId() throws Exception
  {
    // Only the first license is read, since the set is for one host ID. An empty set gives null.
    for (Iterator i=iterator(); i.hasNext();) 
      return ((VendorLicense)i.next()).getHostId();
    return null;
  }  
 
  /**
   * Get the specified contained VendorLicense.
   */
  public VendorLicense getVendorLicense(String vendor) throws Exception
  {
    for (Iterator i=iterator(); i.hasNext();)
    {
      VendorLicense vl = (VendorLicense)i.next(); 
      // The vendor is matched case-insensitively and the first match wins. vendor must be
      // non-null.
      if (vendor.equalsIgnoreCase(vl.getVendor())) return vl; 
    }
    return null;
  }  
  
  /**
   * Get the Tridium VendorLicense.  This is short hand for
   *   getVendorLicense("tridium")
   */
  public VendorLicense getTridiumLicense() throws Exception
  {
    return getVendorLicense("tridium"); 
  }  
  
  /**
   * Get the Tridium "brand" feature.
   */
  public Feature.Brand getBrandFeature() throws Exception
  {
    return getTridiumLicense().getBrandFeature(); 
  }
  
    
}
