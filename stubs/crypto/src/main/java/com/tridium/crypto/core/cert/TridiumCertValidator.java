// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.cert;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.crypto.core.io.ICoreKeyStore;

import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Checks a host's certificate chain against the trust store and the exemptions of a crypto
 * manager: each certificate must be signed by the next, and the last one must be, or be signed
 * by, a certificate of the trust store; the first must name the host and all must be in their
 * validity.  An approved exemption of the host for this very certificate approves it all the same.
 */
public class TridiumCertValidator
{
  /**
   * @param hostName the name the host was reached by (checked against the certificate)
   * @param host     the host as exemptions are kept ("name:port")
   */
  public static CertValidationResult validateCertificate(X509Certificate[] chain, ICoreCryptoManager ccm, String hostName, String host)
    throws Exception
  {
    boolean expired = false;
    for (int i=0; i<chain.length; ++i)
      try { chain[i].checkValidity(); }
      catch (Exception e) { expired = true; }

    boolean validChain = chainsToTrusted(chain, ccm.getTrustStore());
    boolean hostOk = TridiumHostnameVerifier.verify(hostName, chain);

    NX509Certificate cert = NX509Certificate.make(chain[0]);
    boolean exempted = false;
    NX509Certificate orig = null;
    ICoreExemptionStore es = host == null ? null : ccm.getExemptionStore();
    NHostExemption ex = es == null ? null : es.getExemption(host);
    if (ex != null)
    {
      if (ex.getCertificate().equals(cert)) exempted = ex.getApproved();
      else orig = ex.getCertificate();
    }
    return new CertValidationResult(host, cert, validChain, hostOk, expired, exempted, orig);
  }

  static boolean chainsToTrusted(X509Certificate[] chain, ICoreKeyStore trust)
    throws Exception
  {
    for (int i=0; i+1<chain.length; ++i)
      if (!signs(chain[i+1], chain[i])) return false;
    X509Certificate last = chain[chain.length - 1];
    for (Enumeration e = trust.aliases(); e.hasMoreElements(); )
    {
      X509Certificate t = trust.getCertificate((String)e.nextElement());
      if (t == null) continue;
      if (t.equals(last) || signs(t, last)) return true;
    }
    return false;
  }

  static boolean signs(X509Certificate issuer, X509Certificate cert)
  {
    if (!issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) return false;
    try
    {
      cert.verify(issuer.getPublicKey());
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }
}
