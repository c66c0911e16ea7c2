package com.tridium.platcrypto.util;

import com.tridium.crypto.core.cert.CertValidationResult;
import com.tridium.crypto.core.cert.TridiumCertValidator;
import com.tridium.crypto.core.cert.TridiumHostnameVerifier;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.platcrypto.ui.TridiumUIX509TrustManager;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.baja.nre.util.ByteArrayUtil;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts the certificate whose SHA1 fingerprint is given
 * by the "sha1FingerPrint" system property once its hostname verifies.
 */
public class  TridiumAppletX509TrustManager
  extends TridiumUIX509TrustManager
  implements X509TrustManager
{

  /**
   * Returns the colon-separated hex SHA-1 of the certificate's encoded form, or "???" if hashing
   * or encoding fails.
   */
  private static final String extractSHA1Fingerprint(X509Certificate cert)
  {
    byte[] sha1FingerPrint = null;
    try
    {
      sha1FingerPrint = MessageDigest.getInstance("SHA1").digest(cert.getEncoded());
    }
    catch(Exception e)
    {
      return "???";
    }
    
    return ByteArrayUtil.toHexString(sha1FingerPrint, ":");
  }

  
  public void checkServerTrusted(X509Certificate[] x509certificate, String authType)
    throws CertificateException
  {
    // Only the leaf certificate is fingerprinted. An empty array throws
    // ArrayIndexOutOfBoundsException here.
    String             sha1Fingerprint = extractSHA1Fingerprint(x509certificate[0]);
    String             uiSha1Fingerprint = System.getProperty("sha1FingerPrint", "");

    // A certificate other than the expected one gets the regular validation of the superclass.
    // The expected certificate only has to match the remote hostname; if that fails,
    // it is validated in full.
    if (!sha1Fingerprint.equalsIgnoreCase(uiSha1Fingerprint))
    {
      super.checkServerTrusted(x509certificate, authType);
    }
    else
    {
      try
      {
        if (!TridiumHostnameVerifier.verify(this.hostName, x509certificate))
        {
          // This is thrown so the catch below falls back to full validation instead of failing
          // outright.
          throw new CertificateException("hostname didn't verify");
        }
      }
      catch (Exception x)
      {                   
        try
        {
          CoreCryptoManager ccm = CoreCryptoManager.get(secInfo, log);
          CertValidationResult certValidationResult = TridiumCertValidator.validateCertificate(x509certificate, ccm, hostName, host);                                                        
          
          // The certificate was not approved by validation.
          if (!certValidationResult.isApproved())
          {                
            // Approved results return normally. Rejected ones go to handleRejectedCertificate, and
            // its outcome decides acceptance.
            handleRejectedCertificate(x509certificate, ccm, certValidationResult);
          }          
        }
        catch (Exception x2)
        {
          if (log != null)
          { 
            log.error(x2.getLocalizedMessage());
          }
          
          // X509TrustManager callers expect CertificateException, so existing ones are rethrown as
          // they are and anything else is wrapped.
          if (x2 instanceof CertificateException)
          {
            throw (CertificateException)x2;
          }
          else
          {
            throw new CertificateException(x2);
          }
        }        
      }
    }
  }

  public TridiumAppletX509TrustManager(ISecurityInfoProvider secInfo) throws Exception
  {
    super(secInfo);
  }
}
