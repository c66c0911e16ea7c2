// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.cert;

import com.tridium.crypto.core.io.ICoreKeyStore;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificate helpers: distinguished names, self-signed certificates, certificates signed from
 * requests, and which key entries can serve TLS.
 */
public class CertUtils
{
  /** "CN=..,OU=..,O=..,L=..,ST=..,C=.." of the parts given (null or blank parts left out). */
  public static String assembleDN(String cn, String ou, String o, String l, String st, String c)
  {
    X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
    if (has(cn)) b.addRDN(BCStyle.CN, cn.trim());
    if (has(ou)) b.addRDN(BCStyle.OU, ou.trim());
    if (has(o)) b.addRDN(BCStyle.O, o.trim());
    if (has(l)) b.addRDN(BCStyle.L, l.trim());
    if (has(st)) b.addRDN(BCStyle.ST, st.trim());
    if (has(c)) b.addRDN(BCStyle.C, c.trim().toUpperCase());
    return b.build().toString();
  }

  /** Whether this JVM allows AES keys of 256 bits (no limited policy files). */
  public static boolean hasUnrestrictedPolicyFiles()
  {
    try { return Cipher.getMaxAllowedKeyLength("AES") >= 256; }
    catch (Exception e) { return false; }
  }

  /**
   * Whether the alias is a key entry whose certificate is in its validity and, if it names its
   * key usage, may sign or encipher keys (as a TLS server's must).
   */
  public static boolean isValidServerCert(String alias, ICoreKeyStore ks)
    throws Exception
  {
    if (!ks.isKeyEntry(alias)) return false;
    X509Certificate cert = ks.getCertificate(alias);
    if (cert == null) return false;
    try { cert.checkValidity(); }
    catch (Exception e) { return false; }
    boolean[] usage = cert.getKeyUsage();
    return usage == null || usage[0] || usage[2];
  }

  /** The signature algorithm for a key: SHA-256 with its own algorithm. */
  public static String signatureAlgorithm(PrivateKey key)
  {
    String alg = key.getAlgorithm();
    if ("EC".equals(alg)) return "SHA256withECDSA";
    return "SHA256with" + alg;
  }

  /**
   * A certificate of the key pair, signed by its own key, for the subject, with the key usage
   * bits (keyCertSign: a CA's, with basic constraints saying so) and an e-mail address as its
   * subject alternative name (null: none).
   */
  public static X509Certificate makeSelfSigned(KeyPair keys, String dn, Date notBefore, Date notAfter, int keyUsage, String email)
    throws Exception
  {
    // as RFC 2253 reads a name: its last part is the first of the encoding (C=..,O=..,CN=..)
    X500Name name = X500Name.getInstance(new javax.security.auth.x500.X500Principal(dn).getEncoded());
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, serial(), notBefore, notAfter, name, keys.getPublic());
    JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
    boolean ca = (keyUsage & KeyUsage.keyCertSign) != 0;
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    if (keyUsage != 0) b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
    b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()));
    if (email != null) b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
    return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(signatureAlgorithm(keys.getPrivate())).build(keys.getPrivate())));
  }

  /**
   * The certificate of a request's subject and key, issued by the signing entry's certificate
   * and signed with its private key, valid as the parameters say and with their extensions.
   */
  public static NX509Certificate signCertificate(NPKCS10CertificationRequest csr, NX509CertificateEntry signer, NSigningParameters params)
    throws Exception
  {
    X509Certificate ca = signer.getCertificateChain()[0];
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, serial(), params.getNotBefore(), params.getNotAfter(),
                                                                 csr.getSubjectDN(), csr.getPublicKey());
    NX509Extension[] exts = params.getExtensions();
    for (int i=0; i<exts.length; ++i) b.addExtension(exts[i].getExtension());
    if (!b.hasExtension(Extension.authorityKeyIdentifier))
      b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca));
    PrivateKey key = signer.getPrivateKey();
    return NX509Certificate.make(new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(signatureAlgorithm(key)).build(key))));
  }

  private static BigInteger serial()
  {
    return new BigInteger(64, new SecureRandom()).add(BigInteger.ONE);
  }

  private static boolean has(String s)
  {
    return s != null && s.trim().length() > 0;
  }
}
