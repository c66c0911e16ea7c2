package com.tridium.sys.license;

import java.util.Properties;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.nre.util.SortUtil;

/**
 * NFeature is a feature loaded from a verified license file.
 */
public class NFeature
  implements Feature
{

////////////////////////////////////////////////////////////////
// Feature
////////////////////////////////////////////////////////////////

  public String getVendorName() { return vendor; }

  public String getFeatureName() { return name; }

  public long getExpiration() { return expiration; }

  public boolean isExpired()
  {
    // Strictly greater, so the expiration millisecond itself still counts as licensed.
    return System.currentTimeMillis() > expiration;
  }

  public void check()
    throws FeatureNotLicensedException
  {
    if (isExpired())
      throw new FeatureNotLicensedException(key + " expired " + LicenseUtil.formatDate(expiration));
  }

  public String[] list()
  {
    // Every key must be a String, or toArray throws ArrayStoreException.
    String[] keys = (String[])props.keySet().toArray(new String[props.size()]);
    SortUtil.sort(keys);
    return keys;
  }

  public String get(String name)
  {
    return props.getProperty(name);
  }

  public String get(String name, String def)
  {
    return props.getProperty(name, def);
  }

  public boolean getb(String name, boolean def)
  {
    String s = props.getProperty(name);
    if (s == null) return def;
    // Only "true" (case ignored, after trimming) reads as true, so "yes" or "1" give false. def is
    // used only when the attribute is absent.
    return s.trim().equalsIgnoreCase("true");
  }

////////////////////////////////////////////////////////////////
// Merge
////////////////////////////////////////////////////////////////

  /**
   * Merge the same feature from another license into this one:
   * the later expiration wins, and attributes this feature
   * lacks are taken from the other.
   */
  void merge(NFeature f)
  {
    // The later expiration always wins, whichever license is merged first.
    if (f.expiration > expiration) expiration = f.expiration;
    if (f.props.isEmpty()) return;
    // noProps is shared by every feature without attributes; writing into it would give the
    // attributes to all of them, so a private Properties is made first.
    if (props == noProps) props = new Properties();
    String[] keys = f.list();
    for(int i=0; i<keys.length; ++i)
      if (props.getProperty(keys[i]) == null)
        props.put(keys[i], f.props.getProperty(keys[i]));
  }

  public String toString()
  {
    return key + " [expires: " + LicenseUtil.formatDate(expiration) + "]";
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  NFeature(String vendor, String name, long expiration)
  {
    this.vendor = vendor;
    this.name = name;
    this.key = LicenseUtil.toKey(vendor, name);
    this.expiration = expiration;
  }

  /**
   * Shared by all features that have no attributes; it must never be written.
   */
  static final Properties noProps = new Properties();

  final String vendor;
  final String name;
  final String key;
  long expiration;
  Properties props = noProps;
}
