// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.cert;

/**
 * What TridiumCertValidator found of a host's certificate chain: whether it leads to a trusted
 * certificate, names the host and is in its validity; whether an exemption approves it, or the
 * host's exempted certificate changed.
 */
public class CertValidationResult
{
  public boolean isValidCertChain() { return validCertChain; }
  public boolean isHostnameVerified() { return hostnameVerified; }
  public boolean isCertExpired() { return certExpired; }
  /** Whether an approved exemption of the host holds this very certificate. */
  public boolean isExempted() { return exempted; }
  /** Whether the host had an exemption for another certificate than the one it shows now. */
  public boolean certChanged() { return origCert != null; }
  /** Trusted and valid for the host, or exempted. */
  public boolean isApproved() { return exempted || (validCertChain && hostnameVerified && !certExpired); }
  /** The certificate of the host's exemption, where it changed. */
  public NX509Certificate getOrigCert() { return origCert; }
  /** The certificate the host shows. */
  public NX509Certificate getNewCert() { return newCert; }
  public String getHost() { return host; }

  CertValidationResult(String host, NX509Certificate newCert, boolean validCertChain, boolean hostnameVerified,
                       boolean certExpired, boolean exempted, NX509Certificate origCert)
  {
    this.host = host;
    this.newCert = newCert;
    this.validCertChain = validCertChain;
    this.hostnameVerified = hostnameVerified;
    this.certExpired = certExpired;
    this.exempted = exempted;
    this.origCert = origCert;
  }

  private final String host;
  private final NX509Certificate newCert, origCert;
  private final boolean validCertChain, hostnameVerified, certExpired, exempted;
}
