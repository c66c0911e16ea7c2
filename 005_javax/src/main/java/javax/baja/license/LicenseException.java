package javax.baja.license;

import javax.baja.sys.BajaRuntimeException;

/**
 * LicenseException is the base of the errors raised when a
 * licensed feature cannot be used.
 */
public class LicenseException
  extends BajaRuntimeException
{
  /**
   * Extends BajaRuntimeException, so every license error is unchecked.
   */
  public LicenseException(String msg, Throwable cause) { super(msg, cause); }

  public LicenseException(String msg) { super(msg); }

  public LicenseException() { super(); }
}
