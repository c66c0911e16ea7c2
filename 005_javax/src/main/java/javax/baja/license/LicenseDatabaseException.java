package javax.baja.license;

/**
 * LicenseDatabaseException is thrown when the certificates or
 * licenses cannot be read or are not consistent.
 */
public class LicenseDatabaseException
  extends LicenseException
{
  /**
   * Unchecked like every LicenseException; it means the license store is at fault, not a feature.
   */
  public LicenseDatabaseException(String msg, Throwable cause) { super(msg, cause); }

  public LicenseDatabaseException(String msg) { super(msg); }

  public LicenseDatabaseException() { super(); }
}
