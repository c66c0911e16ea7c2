package javax.baja.license;

/**
 * Feature is one licensed feature of a vendor, with the
 * attributes its license gives it.
 */
public interface Feature
{
  /** Name of the vendor which licenses the feature. */
  public String getVendorName();

  /** Name of the feature. */
  public String getFeatureName();

  /** Expiration in millis, Long.MAX_VALUE if it never expires. */
  public long getExpiration();

  /** Has the feature expired. */
  public boolean isExpired();

  /** Throw FeatureNotLicensedException if the feature cannot be used now. */
  public void check()
    throws FeatureNotLicensedException;

  /** Names of the attributes of the feature. */
  public String[] list();

  /** An attribute, or null if not given. */
  public String get(String name);

  /** An attribute, or def if not given. */
  public String get(String name, String def);

  /** A boolean attribute, or def if not given. */
  public boolean getb(String name, boolean def);
}
