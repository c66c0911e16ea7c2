package javax.baja.license;

/**
 * LicenseManager gives access to the features of the licenses
 * installed on this host.
 */
public interface LicenseManager
{
  /**
   * Get the feature for the vendor and name, or throw
   * FeatureNotLicensedException.  A feature present may still
   * be expired: use checkFeature to test it can be used.
   */
  public Feature getFeature(String vendor, String name)
    throws FeatureNotLicensedException, LicenseDatabaseException;

  /**
   * Get the feature for the vendor and name and check that it
   * can be used now, or throw FeatureNotLicensedException.
   */
  public Feature checkFeature(String vendor, String name)
    throws FeatureNotLicensedException, LicenseDatabaseException;

  /**
   * Get all the features.
   */
  public Feature[] getFeatures()
    throws LicenseDatabaseException;
}
