// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;

import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * A store of keys with their certificate chains and of trusted certificates, each under an
 * alias.  Changes are kept in memory until save().
 */
public interface ICoreKeyStore
{
  public Enumeration aliases() throws Exception;
  public boolean containsAlias(String alias) throws Exception;
  public void deleteEntry(String alias) throws Exception;
  public void deleteEntries(String[] aliases) throws Exception;
  /** The certificate of the alias (the first of a key's chain), or null. */
  public X509Certificate getCertificate(String alias) throws Exception;
  public String getCertificateAlias(X509Certificate cert) throws Exception;
  public X509Certificate[] getCertificateChain(String alias) throws Exception;
  public Date getCreationDate(String alias) throws Exception;
  /**
   * The key of the alias, recovered with the password (null: a key stored without a password
   * of its own).
   * @throws java.security.UnrecoverableKeyException if the password does not recover it
   */
  public Key getKey(String alias, char[] password) throws Exception;
  public boolean isCertificateEntry(String alias) throws Exception;
  public boolean isKeyEntry(String alias) throws Exception;
  public void setCertificateEntry(String alias, X509Certificate cert) throws Exception;
  /** A key given encoded (PKCS#8) and its chain, stored without a password of its own. */
  public void setKeyEntry(String alias, byte[] key, X509Certificate[] chain) throws Exception;
  /** A key and its chain, protected by the password (null: none of its own). */
  public void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain) throws Exception;
  public int size() throws Exception;
  /** The entries as NX509CertificateEntry objects (alias and chain, no key). */
  public Enumeration getCertificates() throws Exception;
  /** The alias of an entry whose certificate has the subject of the one given, or null. */
  public String findCertificate(X509Certificate cert) throws Exception;

  /**
   * Starts making a key pair and a self-signed certificate for it, stored under the alias.
   * Blank name parts are left out of the subject.
   *
   * @param keySize  key size in bits (RSA)
   * @param keyUsage key usage bits (org.bouncycastle.asn1.x509.KeyUsage); with keyCertSign the
   *                 certificate is a CA's
   * @param email    an e-mail address for the subject alternative name, or null
   * @param password the password of the key entry, or null
   * @return the id of the request (see getCertGenerationStatus), -1 if it could not start
   */
  public int generateSelfSignedCert(String alias, String cn, String ou, String o, String l, String st, String c,
                                    Date notBefore, Date notAfter, int keySize, int keyUsage,
                                    String email, String password) throws Exception;

  /** As above, with the subject given as a distinguished name ("CN=...,O=...,C=..."). */
  public int generateSelfSignedCert(String alias, String dn, Date notBefore, Date notAfter,
                                    int keySize, int keyUsage, String email, String password) throws Exception;

  /** 1 while the request runs, 2 once its certificate is stored, -1 if it failed or is unknown. */
  public int getCertGenerationStatus(int requestId) throws Exception;

  /**
   * A certificate signing request for the key of the alias, with the subject of its certificate,
   * signed with that key (recovered with the password, null: none of its own).
   */
  public NPKCS10CertificationRequest generateCSR(String alias, String password) throws Exception;

  public boolean canGenerateCertificate();
  public long getLastModified() throws Exception;
  public void load() throws Exception;
  public void save() throws Exception;
  public KeyStore getKeyStore() throws Exception;
}
