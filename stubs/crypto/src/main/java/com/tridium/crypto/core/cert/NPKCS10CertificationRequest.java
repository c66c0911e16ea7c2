// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.cert;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * NPKCS10CertificationRequest is a certificate signing request (PKCS#10): made for a key and
 * its certificate's subject, or read from its encoding; it travels as base 64 of its DER form.
 */
public class NPKCS10CertificationRequest
{
  /** A request for the certificate's subject and key, signed with the key. */
  public static NPKCS10CertificationRequest make(X509Certificate cert, PrivateKey key)
    throws Exception
  {
    JcaPKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(cert.getSubjectX500Principal(), cert.getPublicKey());
    return new NPKCS10CertificationRequest(b.build(new JcaContentSignerBuilder(CertUtils.signatureAlgorithm(key)).build(key)));
  }

  public static NPKCS10CertificationRequest make(String encoded)
    throws Exception
  {
    String s = encoded.replaceAll("-----[A-Z ]+-----", "");
    return new NPKCS10CertificationRequest(new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(s)));
  }

  public static NPKCS10CertificationRequest make(PKCS10CertificationRequest req)
  {
    return new NPKCS10CertificationRequest(req);
  }

  public String encodeToString()
    throws Exception
  {
    return Base64.getEncoder().encodeToString(req.getEncoded());
  }

  public PKCS10CertificationRequest getRequest() { return req; }
  public X500Name getSubjectDN() { return req.getSubject(); }
  /** The subject's distinguished name (RFC 2253, as the certificates give theirs). */
  public String getSubject() { return new javax.security.auth.x500.X500Principal(der(req.getSubject())).getName(); }

  public PublicKey getPublicKey()
    throws Exception
  {
    return new JcaPKCS10CertificationRequest(req).getPublicKey();
  }

  public String getKeyAlgorithm()
  {
    try { return getPublicKey().getAlgorithm(); }
    catch (Exception e) { return "???"; }
  }

  public int getKeySize()
  {
    try { return NX509Certificate.keySize(getPublicKey()); }
    catch (Exception e) { return 0; }
  }

  public String getSignatureAlgorithm()
  {
    return new DefaultAlgorithmNameFinder().getAlgorithmName(req.getSignatureAlgorithm());
  }

  public int getSignatureSize() { return req.getSignature().length * 8; }

  /** Whether the request's signature verifies with its own public key. */
  public boolean verify()
  {
    try
    {
      return req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo()));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** The extensions that the request asks for. */
  public NX509Extension[] getExtensions()
  {
    List r = new ArrayList();
    Attribute[] attrs = req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
    for (int i=0; i<attrs.length; ++i)
    {
      Extensions exts = Extensions.getInstance(attrs[i].getAttrValues().getObjectAt(0));
      ASN1ObjectIdentifier[] oids = exts.getExtensionOIDs();
      for (int j=0; j<oids.length; ++j) r.add(NX509Extension.make(exts.getExtension(oids[j])));
    }
    return (NX509Extension[])r.toArray(new NX509Extension[r.size()]);
  }

  public String toString()
  {
    return "Certificate request\nSubject: " + getSubject() + "\nKey: " + getKeyAlgorithm() + ' ' + getKeySize()
      + " bits\nSignature: " + getSignatureAlgorithm() + ' ' + getSignatureSize() + " bits\nVerified: " + verify() + '\n';
  }

  private static byte[] der(X500Name n)
  {
    try { return n.getEncoded(); }
    catch (java.io.IOException e) { throw new IllegalStateException(e); }
  }

  private NPKCS10CertificationRequest(PKCS10CertificationRequest req)
  {
    this.req = req;
  }

  private final PKCS10CertificationRequest req;
}
