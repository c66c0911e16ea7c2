package com.tridium.platcrypto.core;

import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.io.ICoreKeyStore;

import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.baja.security.crypto.IKeyStore;

/**
 * NKeyStore exposes an ICoreKeyStore as an IKeyStore; every call except
 * canGenerateCertificate is delegated to the wrapped key store.
 */
public class NKeyStore
  implements IKeyStore, ICoreKeyStore
{
//////////////////////////////////////////////////////////////////////////
// Public
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Returns enumeration of aliases for entries in the keystore.
   *
   * @return Enumeration of String
   */
  public Enumeration aliases()
    throws Exception
  {
    // Every method below forwards to the wrapped ICoreKeyStore unchanged, so its null and
    // missing-alias behaviour is exactly that of the wrapped store.
    return keyStore.aliases();
  }
  
  /**
   * Indicates that the keystore contains an entry (key or certificate) with the specified alias.
   *
   * @param alias  The alias to check.
   * @return true if the alias exists in the keystore
   */
  public boolean containsAlias( String alias )
    throws Exception
  {
    return keyStore.containsAlias( alias );
  }
  
  /**
   * Deletes the certificate entry based on the alias.
   *
   * @param alias  The alias for the certificate entry to delete
   */
  public void deleteEntry( String alias )
    throws Exception
  {
    keyStore.deleteEntry( alias );
  }
  
  /**
   * Retrieves the X509Certificate based on the given alias.
   *
   * @param alias  The alias for the certificate entry.
   * @return X509Certificate the certificate 
   */
  public X509Certificate getCertificate( String alias )
    throws Exception
  {
    return keyStore.getCertificate( alias );
  }
  
  /**
   * Retrieves the alias of the entry containing the desired certificate.
   *
   * @param cert  The X509Certificate we want to find the alias for
   * @return alias of cert
   */
  public String getCertificateAlias( X509Certificate cert )
    throws Exception
  {
    return keyStore.getCertificateAlias( cert );
  }
  
  /**
   * Gets the chain of certificates for the entry referenced by the specified alias.
   *
   * @param alias  The alias for the chain of certs we want.
   * @return array of X509 Certificates
   */
  public X509Certificate[] getCertificateChain( String alias )
    throws Exception
  {
    return keyStore.getCertificateChain( alias );
  }
  
  /**
   * Gets the date the entry for the specified alias was added to the keystore.
   *
   * @param alias  The alias for the entry.
   * @return Date when the entry was created
   */
  public Date getCreationDate( String alias )
    throws Exception
  {
    return keyStore.getCreationDate( alias );
  }
  
  /**
   * Gets the key for the entry referenced by the specified alias.
   *
   * @param alias  The alias for the entry.
   * @return Key for the entry
   */
  public Key getKey( String alias, char[] password )
    throws Exception
  {
    // The password is passed through as given; this class neither keeps nor clears the array.
    return keyStore.getKey( alias, password );
  }
  
  /**
   * Indicates whether the entry specified by the given alias is a certificate entry.
   *
   * @param alias  The alias name
   * @return true if entry is a certificate entry
   */
  public boolean isCertificateEntry( String alias )
    throws Exception
  {
    return keyStore.isCertificateEntry( alias );
  }
  
  /**
   * Indicates whether the entry specified by the given alias is a key entry.
   *
   * @param alias  The alias name
   * @return true if the entry is a key entry
   */
  public boolean isKeyEntry( String alias )
    throws Exception
  {
    return keyStore.isKeyEntry( alias );
  }
  
  /**
   * Adds a certificate to the keystore.
   *
   * @param alias  The alias name
   * @param cert   The certificate
   */
  public void setCertificateEntry( String alias, X509Certificate cert )
    throws Exception
  {
    keyStore.setCertificateEntry( alias, cert );
  }
  
  /**
   * Adds a key and corresponding certificate chain
   *
   * @param alias   The alias name
   * @param key     The key (encoded)
   * @param cert    The certificate chain
   */
  public void setKeyEntry( String alias, byte[] key, X509Certificate[] cert )
    throws Exception
  {
    // The key arrives already encoded as bytes, so no password is passed with it, unlike the Key
    // overload below.
    keyStore.setKeyEntry( alias, key, cert );
  }
  
  /**
   * Adds a key and corresponding certificate chain
   *
   * @param alias    The alias name
   * @param key      The key
   * @param password key password
   * @param cert     The certificate chain
   */
  public void setKeyEntry( String alias, Key key, char[] password, X509Certificate[] cert )
    throws Exception
  {
    keyStore.setKeyEntry( alias, key, password, cert );
  }
  
  /**
   * Retrieves the size of the keystore.
   *
   * @return size of keystore
   */
  public int size()
    throws Exception
  {
    return keyStore.size();
  }
  
  /**
   * Gets an enumeration of the certificates in this keystore.
   *
   * @return enumeration of X509 certificates
   */
  public Enumeration getCertificates()
    throws Exception
  {
    return keyStore.getCertificates();
  }
  
  /**
   * Retrieves the alias for the given certificate.
   *
   * @param cert  The X509Certificate we need an alias for.
   * @return alias for the certificate
   */
  public String findCertificate( X509Certificate cert )
    throws Exception
  {
    return keyStore.findCertificate( cert );
  }
  
  /**
   * Remove the entries corresponding to the given alias(es).
   *
   * @param aliases Aliases of the keystore entries to be removed.
   */
  public void deleteEntries( String[] aliases )
    throws Exception
  {
    // The whole array goes to the wrapped store in one call; how duplicates or unknown aliases are
    // treated is decided there.
    keyStore.deleteEntries( aliases );
  }
  
  /**
   * Generates a self-signed certificate and stores it in the keystore using the
   * parameters passed and the specified alias.
   * 
   * @param alias  the alias (name) of the certificate.
   * @param cn     the common name of the certificate issuer.
   * @param ou     The organizational unit name of the issuer.
   * @param o      The organization (company) name of the issuer.
   * @param l      The locality name of the issuer.
   * @param st     The state or province of the issuer.
   * @param c      The country of the issuer (the 2 letter code)
   * @param start  The not-before period startTime
   * @param end    The not-after period end time
   * @param ks     The key size in bits
   * @param ss     The signature size in bits
   * @param algo   The key algorithm
   * @param sigAlg The signature algorithm
   *
   * @return a status flag of whether the generation was successful or not.
   */
  public int generateSelfSignedCert( String alias, String cn, String ou, String o, 
                                     String l, String st, String c, 
                                     java.util.Date start, java.util.Date end, 
                                     int ks, int ss, String algo, String sigAlg )
    throws Exception
  {
    // The returned int is a status flag from the wrapped store; generation progress can later be
    // polled with getCertGenerationStatus.
    return keyStore.generateSelfSignedCert( alias, cn, ou, o, l, st, c, start, end, ks, ss, algo, sigAlg );
  }
  
  /**
   * Generates a self-signed certificate and stores it in the keystore using the
   * parameters passed and the specified alias.
   * 
   * @param alias  the alias (name) of the certificate.
   * @param dn     the DN of the certificate.
   * @param start  The not-before period startTime
   * @param end    The not-after period end time
   * @param ks     The key size in bits
   * @param ss     The signature size in bits
   * @param algo   The key algorithm
   * @param sigAlg The signature algorithm
   *
   * @return a status flag of whether the generation was successful or not.
   */
  public int generateSelfSignedCert( String alias, String dn, 
                                     java.util.Date start, java.util.Date end, 
                                     int ks, int ss, String algo, String sigAlg )
    throws Exception
  {
    return keyStore.generateSelfSignedCert( alias, dn, start, end, ks, ss, algo, sigAlg );
  }
  
  /**
   * Generates a Certificate Signing Request (CSR).
   * 
   * @param dn     the DN of the certificate.
   * @param algo   The key algorithm
   *
   * @return a NPKCS10CertificationRequest for the specified DN
   */
  public NPKCS10CertificationRequest generateCSR( String dn, String algo )
    throws Exception
  {
    // The CSR is returned to the caller rather than stored in the keystore by this method.
    return keyStore.generateCSR( dn, algo );
  }
  
  /**
   * returns whether the KeyStore implementation supports direct generation of X509 Self-Signed and
   * CSR certificates.  Always true here.
   */
  public boolean canGenerateCertificate()
  {
    // Hard-coded true, whatever the wrapped store supports; callers rely on generateSelfSignedCert
    // and generateCSR being present here.
    return true;
  }
  
  /**
   * returns the current status of ongoing cert generation process.
   */
  public int getCertGenerationStatus( int status )
    throws Exception
  {
    return keyStore.getCertGenerationStatus( status );
  }
  
  /**
   * Returns the date and time the keystore was last modified.
   *
   * @return last modified time for keystore
   */
  public long getLastModified()
    throws Exception
  {
    return keyStore.getLastModified();
  }
  
  /**
   * Loads the keystore.
   */
  public void load()
    throws Exception
  {
    keyStore.load();
  }
  
  /**
   * Saves the keystore.
   */
  public void save()
    throws Exception
  {
    keyStore.save();
  }


//////////////////////////////////////////////////////////////////////////
// ICoreKeyStore
//////////////////////////////////////////////////////////////////////////  
  
  public KeyStore getKeyStore()
    throws Exception
  {
    // Returns the underlying java.security.KeyStore so callers that need the JCA object can bypass
    // this wrapper.
    return keyStore.getKeyStore();
  }
  
//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////
  
  public NKeyStore(ICoreKeyStore keyStore)
  {
    // The key store is held as given and not checked; a null argument makes every later call throw
    // NullPointerException.
    this.keyStore = keyStore;
  }
  
//////////////////////////////////////////////////////////////////////////
// private
//////////////////////////////////////////////////////////////////////////
  
  private ICoreKeyStore keyStore;
}
