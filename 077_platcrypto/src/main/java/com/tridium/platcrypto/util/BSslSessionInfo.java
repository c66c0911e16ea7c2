/*
 * Captures the TLS details of a connected socket (negotiated cipher suite, protocol, leaf
 * certificate and the result of certificate validation) and turns them into lexicon-driven icons
 * and messages about identity and encryption. The socket constructor, reached through make, does
 * all the work once, and the getters only read the fields it set. Identity counts as verified only
 * when the hostname matches, the chain validates and the certificate is not expired.
 */
package com.tridium.platcrypto.util;

import com.tridium.crypto.core.cert.CertValidationResult;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.TridiumCertValidator;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.platcrypto.core.IExtCryptoManager;
import com.tridium.util.BSessionInfo;

import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/*
BSslSessionInfo models SSL session related information.
It is used to display SSL identity, authenticity, and cipher suite attributes.
*/
public class BSslSessionInfo extends BSessionInfo
{
   /*- 
     define lex platCrypto
   -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSslSessionInfo.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static BSessionInfo make(String hostname, BAbsTime timestamp, Socket socket, String intent)
  {
    BSslSessionInfo sslSessionInfo = new BSslSessionInfo(hostname, timestamp, socket, intent);
    return sslSessionInfo;
  }

  public BIcon getIdentityVerifiedIcon()
  {
    // The same three-flag test gates getIdentityVerifiedMessage, so the icon and the text always
    // agree.
    if ((hostnameVerified) && (validCertChain) && (!certExpired))
    {
      return BIcon.make(lex.getText("session.info.identityVerified.succeeded.icon"));
    }
    else
    {
      return BIcon.make(lex.getText("session.info.identityVerified.failed.icon"));
    }
  }

  public String getIdentityVerifiedMessage()
  {
    if ((hostnameVerified) && (validCertChain) && (!certExpired))
    {
      return lex.getText("session.info.identityVerified.succeeded", new Object[] { cert.getIssuer() });
    }
    else
    {
      // Failure text is a title line followed by one " - " line per failed check, each ending in a
      // newline; a hostname mismatch plus an expired certificate gives three lines.
      StringBuffer sb = new StringBuffer(lex.getText("session.info.identityVerified.failed.title")).append("\n");
      if (!hostnameVerified)
      {
        sb.append(new StringBuffer(" - ").append(lex.getText("session.info.identityVerified.failed.hostnameMismatch")).toString()).append("\n");
      }

      if (!validCertChain)
      {
        sb.append(new StringBuffer(" - ").append(lex.getText("session.info.identityVerified.failed.certValidation")).toString()).append("\n");
      }

      if (certExpired)
      {
        sb.append(new StringBuffer(" - ").append(lex.getText("session.info.identityVerified.failed.certExpired")).toString()).append("\n");
      }

      return sb.toString();
    }
  }

  public BIcon getSessionEncryptedIcon()
  {
    return BIcon.make(lex.getText("session.info.sessionEncrypted.icon"));
  }

  public String getSessionEncryptedMessage()
  {
    // Arguments in order: hostname, encryption key size as a decimal string, protocol, then bulk
    // cipher, message-auth algorithm and key-exchange algorithm, all derived from the cipher suite
    // name.
    return lex.getText("session.info.sessionEncrypted", new Object[] { hostname, new StringBuffer().append(CryptoSupport.getEncryptionBits(cipherSuite)).toString(), protocol, CryptoSupport.getEncryptionCipher(cipherSuite), CryptoSupport.getMessageAuthCipher(cipherSuite), CryptoSupport.getKeyExchangeCipher(cipherSuite) });
  }

  public String getProtocol()
  {
    return protocol;
  }

  public NX509Certificate getCertificate()
  {
    return cert;
  }

  public String toString(Context cx)
  {
    // cert stays null when the peer sent no X.509 certificate, so the subject is read only when
    // one is present.
    return new StringBuffer("SslSessionInfo: cert=").append(cert == null ? null : cert.getSubject()).append(", protocol=").append(protocol).append(", cipherSuite=").append(cipherSuite).append(", hostnameVerified=").append(hostnameVerified).append(", validCertChain=").append(validCertChain).append(", certExpired=").append(certExpired).toString();
  }

  private static Lexicon lex = Lexicon.make("platCrypto");

  /**
   * The first (leaf) peer certificate, wrapped; null when none was presented.
   */
  private NX509Certificate cert;
  private String protocol;
  private String cipherSuite;
  /**
   * Set from the validator result; the false defaults mean any failure before these are assigned
   * reads as unverified.
   */
  private boolean hostnameVerified;
  private boolean validCertChain;
  private boolean certExpired;

  private final void initFields()
  {
    cert = null;
    protocol = null;
    cipherSuite = null;
    hostnameVerified = false;
    validCertChain = false;
    certExpired = false;
  }

  /**
   * Leaves every field at its empty default, so the identity checks report failure.
   */
  public BSslSessionInfo()
  {
    initFields();
  }

  public BSslSessionInfo(String hostname, BAbsTime timestamp, Socket socket, String intent)
  {
    super(hostname, timestamp, intent);

    initFields();

    // The caller must pass an SSLSocket or this cast throws; getSession performs the handshake if
    // it has not happened yet.
    SSLSocket sslsocket = (SSLSocket)socket;
    SSLSession sslSession = sslsocket.getSession();
    if (sslSession != null)
    {
      cipherSuite = sslSession.getCipherSuite();
      protocol = sslSession.getProtocol();
      try
      {
        // Throws if the peer was not authenticated; cipherSuite and protocol are already set by
        // then, while the catch leaves the three flags false.
        Certificate[] certs = sslSession.getPeerCertificates();

        // Only an X.509 leaf is wrapped; any other certificate type leaves cert null.
        if ((certs != null) && (certs.length > 0) && ((certs[0] instanceof X509Certificate)))
        {
          cert = NX509Certificate.make((X509Certificate)certs[0]);
        }

        // The peer's chain, in the java.security.cert form that the validator takes (the JDK no
        // longer gives the legacy javax.security.cert chain).
        X509Certificate[] certificates = new X509Certificate[certs.length];

        for (int i = 0; i < certs.length; i++)
        {
          // Each entry is cast to X509Certificate; a non-X.509 entry throws and lands in the catch
          // below.
          certificates[i] = (X509Certificate)certs[i];
        }

        IExtCryptoManager cryptoManager = (IExtCryptoManager)CertManagerFactory.getInstanceEx();

        // The bare peer host and a host:port string are both handed to the validator.
        String hostName = sslSession.getPeerHost();
        String hostInfo = new StringBuffer().append(sslSession.getPeerHost()).append(':').append(sslSession.getPeerPort()).toString();

        // The factory's manager must implement IExtCryptoManager, or the cast above throws into
        // the catch.
        CertValidationResult certValidationResult = TridiumCertValidator.validateCertificate(certificates, cryptoManager.getCoreCryptoManager(), hostName, hostInfo);

        hostnameVerified = certValidationResult.isHostnameVerified();
        validCertChain = certValidationResult.isValidCertChain();
        certExpired = certValidationResult.isCertExpired();
      }
      catch (Exception e)
      {
        // Failures are printed and swallowed, so construction still succeeds with whatever fields
        // were set before the exception.
        e.printStackTrace();
      }
    }
  }
}
