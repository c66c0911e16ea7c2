// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.cert;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * NX509Certificate wraps an X.509 certificate with what the certificate views show of it as
 * text (names, sizes, usages, fingerprints, extensions), and moves certificates to and from
 * strings (base 64 of their DER encoding).
 */
public class NX509Certificate
{
////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  public static NX509Certificate make(X509Certificate cert)
  {
    return new NX509Certificate(cert);
  }

  public static String encodeToString(X509Certificate cert)
    throws Exception
  {
    return Base64.getEncoder().encodeToString(cert.getEncoded());
  }

  public static X509Certificate decodeFromString(String s)
    throws Exception
  {
    return decode(Base64.getMimeDecoder().decode(s));
  }

  /** The certificate of a DER encoding. */
  public static X509Certificate decode(byte[] der)
    throws CertificateException
  {
    return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
  }

  /** Whether the certificate is issued by its own subject and verifies with its own key. */
  public static boolean isSelfSigned(X509Certificate cert)
  {
    if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) return false;
    try
    {
      cert.verify(cert.getPublicKey());
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** The bits of a public key: the modulus of RSA, the field of EC, the prime of DSA; 0 if unknown. */
  public static int keySize(PublicKey key)
  {
    if (key instanceof RSAPublicKey) return ((RSAPublicKey)key).getModulus().bitLength();
    if (key instanceof ECPublicKey) return ((ECPublicKey)key).getParams().getCurve().getField().getFieldSize();
    if (key instanceof DSAPublicKey) return ((DSAPublicKey)key).getParams().getP().bitLength();
    return 0;
  }

  static String fingerprint(String algorithm, byte[] data)
  {
    try
    {
      byte[] d = MessageDigest.getInstance(algorithm).digest(data);
      StringBuilder s = new StringBuilder();
      for (int i=0; i<d.length; ++i)
      {
        if (i > 0) s.append(':');
        s.append(Character.toUpperCase(Character.forDigit((d[i] >> 4) & 0xf, 16)));
        s.append(Character.toUpperCase(Character.forDigit(d[i] & 0xf, 16)));
      }
      return s.toString();
    }
    catch (Exception e)
    {
      return "???";
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public X509Certificate getCertificate() { return cert; }
  public PublicKey getPublicKey() { return cert.getPublicKey(); }
  public int getVersion() { return cert.getVersion(); }
  public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
  /** The issuer's distinguished name (RFC 2253). */
  public String getIssuer() { return cert.getIssuerX500Principal().getName(); }
  public X500Name getIssuerDN() { return X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()); }
  /** The subject's distinguished name (RFC 2253). */
  public String getSubject() { return cert.getSubjectX500Principal().getName(); }
  public X500Name getSubjectDN() { return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()); }
  public Date getNotBefore() { return cert.getNotBefore(); }
  public Date getNotAfter() { return cert.getNotAfter(); }
  public String getKeyAlgorithm() { return cert.getPublicKey().getAlgorithm(); }
  public int getKeySize() { return keySize(cert.getPublicKey()); }
  public String getSignatureAlgorithm() { return cert.getSigAlgName(); }
  public int getSignatureSize() { return cert.getSignature().length * 8; }
  public boolean isSelfSigned() { return isSelfSigned(cert); }

  /** Whether the certificate is valid now. */
  public boolean checkValidity()
  {
    try
    {
      cert.checkValidity();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public String getBasicConstraints()
  {
    int pathLen = cert.getBasicConstraints();
    if (pathLen < 0) return "end entity";
    return pathLen == Integer.MAX_VALUE ? "CA" : "CA, path length " + pathLen;
  }

  public String getKeyUsage()
  {
    boolean[] bits = cert.getKeyUsage();
    if (bits == null) return "";
    List names = new ArrayList();
    for (int i=0; i<bits.length && i<KEY_USAGES.length; ++i)
      if (bits[i]) names.add(KEY_USAGES[i]);
    return join(names);
  }

  public String getExtendedKeyUsage()
  {
    try
    {
      List oids = cert.getExtendedKeyUsage();
      if (oids == null) return "";
      List names = new ArrayList();
      for (int i=0; i<oids.size(); ++i) names.add(NX509Extension.name((String)oids.get(i)));
      return join(names);
    }
    catch (Exception e)
    {
      return "";
    }
  }

  public String getMD5Fingerprint() { return fingerprint("MD5", encoded()); }
  public String getSHA1Fingerprint() { return fingerprint("SHA-1", encoded()); }

  public NX509Extension[] getExtensions()
  {
    List exts = new ArrayList();
    add(exts, cert.getCriticalExtensionOIDs(), true);
    add(exts, cert.getNonCriticalExtensionOIDs(), false);
    return (NX509Extension[])exts.toArray(new NX509Extension[exts.size()]);
  }

  public boolean equals(Object o)
  {
    return o instanceof NX509Certificate && cert.equals(((NX509Certificate)o).cert);
  }

  public int hashCode() { return cert.hashCode(); }

  public String toString()
  {
    StringBuilder s = new StringBuilder();
    s.append("Subject: ").append(getSubject()).append('\n');
    s.append("Issuer: ").append(getIssuer()).append('\n');
    s.append("Serial number: ").append(getSerialNumber().toString(16)).append('\n');
    s.append("Not before: ").append(getNotBefore()).append('\n');
    s.append("Not after: ").append(getNotAfter()).append('\n');
    s.append("Key: ").append(getKeyAlgorithm()).append(' ').append(getKeySize()).append(" bits\n");
    s.append("Signature: ").append(getSignatureAlgorithm()).append(' ').append(getSignatureSize()).append(" bits\n");
    s.append("Basic constraints: ").append(getBasicConstraints()).append('\n');
    s.append("Key usage: ").append(getKeyUsage()).append('\n');
    s.append("SHA1 fingerprint: ").append(getSHA1Fingerprint()).append('\n');
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private byte[] encoded()
  {
    try { return cert.getEncoded(); }
    catch (Exception e) { return new byte[0]; }
  }

  private void add(List exts, Set oids, boolean critical)
  {
    if (oids == null) return;
    for (java.util.Iterator it = oids.iterator(); it.hasNext(); )
    {
      String oid = (String)it.next();
      exts.add(NX509Extension.make(oid, critical, cert.getExtensionValue(oid)));
    }
  }

  static String join(List names)
  {
    StringBuilder s = new StringBuilder();
    for (int i=0; i<names.size(); ++i) s.append(i > 0 ? ", " : "").append(names.get(i));
    return s.toString();
  }

  protected NX509Certificate(X509Certificate cert)
  {
    this.cert = cert;
  }

  static final String[] KEY_USAGES =
  {
    "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
    "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"
  };

  private final X509Certificate cert;
}
