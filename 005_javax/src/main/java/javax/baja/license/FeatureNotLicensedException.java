package javax.baja.license;

/**
 * FeatureNotLicensedException is thrown when a feature is not
 * in any valid license, or its license has expired.
 */
public class FeatureNotLicensedException
  extends LicenseException
{
  /**
   * Unchecked, as a LicenseException, so callers need not declare it.
   */
  public FeatureNotLicensedException(String msg, Throwable cause) { super(msg, cause); }

  public FeatureNotLicensedException(String msg) { super(msg); }

  public FeatureNotLicensedException() { super(); }
}
