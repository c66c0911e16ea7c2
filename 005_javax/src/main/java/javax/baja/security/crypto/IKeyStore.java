package javax.baja.security.crypto;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * IKeyStore declares the methods required
 * for implementing the Java keystore access layer, <code>java.security.KeyStore</code>.
 *
 */

public interface IKeyStore 
{

  /**
   * Declared to throw <code>java.lang.Exception</code> as opposed to
   * having the implementer wrap <code>java.security.KeyStoreException</code>
   * into <code>java.lang.Exception</code>.
   */
  public void setKeyEntry(String alias, Key key, char[] password, 
                          X509Certificate[] cert)
    throws Exception;
  
  /**
   * See comment for <code>setKeyEntry</code>.
   */
  public void setKeyEntry(String alias, byte[] key, X509Certificate[] chain)
    throws Exception;
  
  /**
   * See comment for <code>setKeyEntry</code>.
   */
  public void setCertificateEntry(String alias, X509Certificate cert)
    throws Exception;
  
  /**
   * See comment for <code>setKeyEntry</code>.
   */
  public Key getKey(String alias, char password[])
    throws Exception;
  
  /**
   * See comment for <code>setKeyEntry</code>.
   */
  public X509Certificate[] getCertificateChain(String alias)
    throws Exception;
  
  /**
   * See comment for <code>setKeyEntry</code>.
   */
  public X509Certificate getCertificate(String alias)
    throws Exception;
  
  /**
   * Returns the creation date of this entry.
   *
   */
  public Date getCreationDate(String alias)
    throws Exception;
  
  /**
   * Deletes the entry with the given alias.
   */
  public void deleteEntry(String alias)
    throws Exception;
  
  /**
   * Returns an enumeration of all entry aliases.
   *
   */
  public Enumeration aliases()
    throws Exception;
  
  /**
   * Returns true if the given alias exists.
   */
  public boolean containsAlias(String alias)
    throws Exception;
  
  /**
   * Returns the number of entries.
   */
  public int size()
    throws Exception;
  
  /**
   * Returns true if the entry for the alias is a key entry.
   */
  public boolean isKeyEntry(String alias)
    throws Exception;
  
  /**
   * Returns true if the entry for the alias is a certificate entry.
   */
  public boolean isCertificateEntry(String alias)
    throws Exception;
  
  /**
   * Returns the alias of the given certificate.
   */
  public String getCertificateAlias(X509Certificate cert)
    throws Exception;
  
  /**
   * Deletes the entries with the given aliases.
   */
  public void deleteEntries( String[] aliases )
    throws Exception;
  
  /**
   * Saves the keystore.
   */
  public void save()
    throws Exception;
  
  
//---- Extensions to KeyStoreInterface ---
  
  /**
   * Returns an enumeration of all certificates.
   *
   */
  public Enumeration getCertificates()
    throws Exception;
  
    
  /**
   * Find the certificate in the keystore and return the alias.
   *
   */
  public String findCertificate(X509Certificate cert)
    throws Exception;
  

}
