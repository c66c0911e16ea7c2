// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.cert;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.util.ILogger;
import com.tridium.nre.security.ISecurityInfoProvider;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of the client sockets: a server's chain is checked by TridiumCertValidator
 * against the trust store and exemptions of the crypto manager of the security info given, for
 * the host that the socket factory sets (setHost) before it connects.  A chain it does not
 * approve goes to handleRejectedCertificate, which refuses it here (subclasses may ask the user
 * and record an exemption).
 */
public class TridiumX509TrustManager
  implements X509TrustManager
{
  public TridiumX509TrustManager(ISecurityInfoProvider secInfo, ILogger log)
    throws Exception
  {
    this.secInfo = secInfo;
    this.log = log;
  }

  /** The host that the next chains come from. */
  public void setHost(String hostName, int port)
  {
    this.hostName = hostName;
    this.host = hostName + ':' + port;
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType)
    throws CertificateException
  {
    if (chain == null || chain.length == 0) throw new CertificateException("no server certificate");
    try
    {
      CoreCryptoManager ccm = CoreCryptoManager.get(secInfo, log);
      CertValidationResult result = TridiumCertValidator.validateCertificate(chain, ccm, hostName, host);
      if (!result.isApproved()) handleRejectedCertificate(chain, ccm, result);
    }
    catch (CertificateException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new CertificateException(e);
    }
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType)
    throws CertificateException
  {
    if (chain == null || chain.length == 0) throw new CertificateException("no client certificate");
    try
    {
      if (!TridiumCertValidator.chainsToTrusted(chain, CoreCryptoManager.get(secInfo, log).getTrustStore()))
        throw new CertificateException("client certificate is not trusted: " + chain[0].getSubjectX500Principal().getName());
    }
    catch (CertificateException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new CertificateException(e);
    }
  }

  public X509Certificate[] getAcceptedIssuers()
  {
    List certs = new ArrayList();
    try
    {
      ICoreKeyStore trust = CoreCryptoManager.get(secInfo, log).getTrustStore();
      for (Enumeration e = trust.aliases(); e.hasMoreElements(); )
      {
        X509Certificate c = trust.getCertificate((String)e.nextElement());
        if (c != null) certs.add(c);
      }
    }
    catch (Exception e)
    {
      if (log != null) log.error("cannot read the trust store", e);
    }
    return (X509Certificate[])certs.toArray(new X509Certificate[certs.size()]);
  }

  /** A chain that is not approved: refused. */
  protected void handleRejectedCertificate(X509Certificate[] chain, CoreCryptoManager ccm, CertValidationResult result)
    throws Exception
  {
    if (result.certChanged()) throw new CertificateException("certificate of " + host + " has changed");
    certificateException(result.isValidCertChain(), result.isHostnameVerified(), result.isCertExpired());
  }

  /** Records the user's answer for the certificate of this host as its exemption, and saves it. */
  protected void addExemption(X509Certificate cert, CoreCryptoManager ccm, boolean approved)
    throws Exception
  {
    ICoreExemptionStore es = ccm.getExemptionStore();
    es.setExemption(NHostExemption.make(host, NX509Certificate.make(cert), approved));
    es.save();
  }

  /** Throws the CertificateException that says why a chain is refused. */
  protected void certificateException(boolean validCertChain, boolean hostnameVerified, boolean certExpired)
    throws CertificateException
  {
    StringBuilder s = new StringBuilder("certificate of ").append(host).append(" refused:");
    if (!validCertChain) s.append(" not issued by a trusted certificate;");
    if (!hostnameVerified) s.append(" does not name ").append(hostName).append(';');
    if (certExpired) s.append(" not in its validity;");
    throw new CertificateException(s.toString());
  }

  protected ISecurityInfoProvider secInfo;
  protected ILogger log;
  protected String host;
  protected String hostName;
}
