package com.tridium.platcrypto.fox;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.io.ICoreKeyStore;

import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.baja.log.Log;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.sys.BComponent;

/**
 * ChannelKeyStore is the level 1 interface for the secure fox client utilities.
 */
public class ChannelKeyStore
    extends ChannelBase
    implements IKeyStore, ICoreKeyStore
{

    ////////////////////////////////////////////////////////////////
    // java.security.KeyStore
    ////////////////////////////////////////////////////////////////

    /**
     * aliases is an override level 1 to retrieve keystore alaises.
     *
     * @return Enumeration of strings for aliases.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public Enumeration aliases()
        throws Exception
    {
        checkChannel();
        // isTrustStore is passed on every channel call, so one channel serves both the keystore
        // and the truststore.
        return channel.keyStoreAliases(isTrustStore);
    }

    /**
     * containsAlias is an override level 1 to determine alias belonging to this store.
     *
     * @param alias - String alias of the entry in the trust, or key store.
     * @return boolean true if the alias exists, false otherwise.
     * @throws Exception if unable to connect through fox.
     */
    public boolean containsAlias(String alias)
        throws Exception
    {
        checkChannel();
        return channel.keyStoreContainsAlias(isTrustStore, alias);
    }

    /**
     * deleteEntry is an override level 1 to delete entries from a store.
     *
     * @param alias - String alias of the entry to delete from the trust or key store.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public void deleteEntry(String alias)
        throws Exception
    {
        checkChannel();
        channel.keyStoreDeleteEntry(isTrustStore, alias);
    }

    /**
     * getCertificate is an override level 1 to get a certificate from the store.
     *
     * @param alias - String alias of the entry to retrieve from the trust, or key store.
     * @return X509Certificate the certificate retrieved from the store.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public X509Certificate getCertificate(String alias)
        throws Exception
    {
        checkChannel();
        return channel.keyStoreGetCertificate(isTrustStore, alias);
    }

    /**
     * getCertificateAlias is an override level 1 to get an alias frm a certificate.
     *
     * @param certificate - X509Certificate for the certificate for which to return an alias.
     * @return String the alias the corresponds to the certificate.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public String getCertificateAlias(X509Certificate certificate)
        throws Exception
    {
        checkChannel();
        return channel.keyStoreGetCertificateAlias(isTrustStore, certificate);
    }

    /**
     * getCertificateChain is an override level 1 to get a chain of certificates.
     *
     * @param alias - String alias of the entry to retrieve from the trust, or key store
     * @return X509Certificate[] of hierarchied X509Certificates for this entry.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public X509Certificate[] getCertificateChain(String alias)
        throws Exception
    {
        checkChannel();
        return channel.keyStoreGetCertificateChain(isTrustStore, alias);
    }

    /**
     * getCreationDate is an override level 1 to get the creation date of an entry.
     *
     * @param alias - String alias of the entry to retrieve from the trust, or key store.
     * @return Date for the creation date of a given entry.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public Date getCreationDate(String alias)
        throws Exception
    {
        checkChannel();
        return channel.keyStoreGetCreationDate(isTrustStore, alias);
    }

    /**
     * getKey is an override level 1 to get the key for an entry being retrieved.
     *
     * @param alias - String alias of the entry to retrieve from the trust, or key store
     * @param password - char[] array of characters of a password which authorizes the use of the key.
     * @return Key key of the entry to retrieve from the store.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public Key getKey(String alias, char[] password)
        throws Exception
    {
        checkChannel();
        return channel.keyStoreGetKey(isTrustStore, alias, password);
    }

    /**
     * isCertificateEntry is an override level 1 to determine if an entry corresponds to a trusted certificate.
     *
     * @param alias - String alias of the entry to retrieve from the trusted, or key store
     * @return boolean true if the entry identified by the given alias was created by a call to setCertificateEntry, or by a call to setEntry with a TrustedCertificateEntry parameter; false otherwise
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public boolean isCertificateEntry(String alias)
        throws Exception
    {
        checkChannel();
        return channel.keyStoreIsCertificateEntry(isTrustStore, alias);
    }

    /**
     * isKeyEntry is an override level 1 to determine if an entry corresponds to a trusted key.
     *
     * @param alias - String alias of the store entry to retrieve from the trusted (or key) store.
     * @return boolean true if the entry identified by the given alias was created by a call to setKeyEntry, or by a call to setEntry with a PrivateKeyEntry or SecretKeyEntry parameter; false otherwise
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public boolean isKeyEntry(String alias)
        throws Exception
    {
        checkChannel();
        return channel.keyStoreIsKeyEntry(isTrustStore, alias);
    }

    /**
     * setCertificateEntry is an override level 1 to assign a trusted certificate to an alias.
     *
     * @param alias - String alias to assign the trusted certificate to.
     * @param certificate - X509Certificate to assign to the given alias, or null to remove the certificate chain.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public void setCertificateEntry(String alias, X509Certificate certificate)
        throws Exception
    {
        checkChannel();
        channel.keyStoreSetCertificateEntry(isTrustStore, alias, certificate);
    }

    /**
     * setKeyEntry is an override level 1 to assign an encoded private key to an alias.
     *
     * @param alias - String alias to assign the private key to.
     * @param key - byte[] of the private key to be stored.
     * @param certificateChain - X509Certificate[] of the certificate chain for the corresponding public key.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public void setKeyEntry(String alias, byte[] key, X509Certificate[] certificateChain)
        throws Exception
    {
        checkChannel();
        // The encoded-bytes overload uses the keyStoreSetKeyEntry0 channel call, and the Key
        // overload uses keyStoreSetKeyEntry1.
        channel.keyStoreSetKeyEntry0(isTrustStore, alias, key, certificateChain);
    }

    /**
     * setKeyEntry is an override level 1 to assign an encoded private key to an alias.
     *
     * @param alias - String alias to assign the private key to.
     * @param key - Key to be stored. This must be a private key.
     * @param keyPassword - char[] of the password to protect the key.
     * @param certificateChain - X509Certificate[] of the certificate chain for the corresponding public key.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public void setKeyEntry(String alias, Key key, char[] keyPassword, X509Certificate[] certificateChain)
        throws Exception
    {
        checkChannel();
        channel.keyStoreSetKeyEntry1(isTrustStore, alias, key, keyPassword, certificateChain);
    }

    /**
     * size is an override level 1 to retrieve the number of entries contained in the keystore.
     *
     * @return int the number of entries in this keystore
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public int size()
        throws Exception
    {
        checkChannel();
        return channel.keyStoreSize(isTrustStore);
    }

    ////////////////////////////////////////////////////////////////
    // IKeyStore
    ////////////////////////////////////////////////////////////////

    /**
     * getLastModified is an override level 1 to retrieve the date/time that this keystore was last modified
     *
     * @return long always 0, since this value cannot be determined remotely.
     * @throws Exception if the crypto fox channel is unavailable.
     */
    public long getLastModified()
        throws Exception
    {
        checkChannel();
        // Always 0, even when the store changes; callers can't use this to detect changes.
        return 0;
    }

    /**
     * load is an override level 1 to refresh the keystore.
     *
     * @throws Exception if the crypto fox channel is unavailable.
     */
    public void load()
        throws Exception
    {
        // No local copy exists, so loading only confirms that the channel is reachable.
        checkChannel();
    }

    /**
     * save is an override level 1 to save the keystore.
     *
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public void save()
        throws Exception
    {
        checkChannel();
        // Only persists the side chosen by isTrustStore; keystore and truststore are saved
        // separately.
        channel.keyStoreSave(isTrustStore);
    }

    ////////////////////////////////////////////////////////////////
    // ICoreKeyStore
    ////////////////////////////////////////////////////////////////

    /**
     * getCertificates is an override level 1 to get all the certificates in the entire store.
     *
     * @return Enumeration - Enumerate of all the serialized X509Certificate objects for entries in this store.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public Enumeration getCertificates()
        throws Exception
    {
        checkChannel();
        return channel.keyStoreGetCertificates(isTrustStore);
    }

    /**
     * findCertificate is an override level 1 to get an alias from a certificate.
     *
     * @param certificate - X509Certificate of the certificate to retrieve an entry for.
     * @return String the alias of the entry or null if not found.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public String findCertificate(X509Certificate certificate)
        throws Exception
    {
        checkChannel();
        return channel.keyStoreFindCertificate(isTrustStore, certificate);
    }

    /**
     * deleteEntries is an override level 1 to delete array of entries from the store.
     *
     * @param aliases - String[] of entries to delete.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public void deleteEntries(String[] aliases)
        throws Exception
    {
        checkChannel();
        // All aliases go in one channel call rather than one deleteEntry call for each.
        channel.keyStoreDeleteEntries(isTrustStore, aliases);
    }

    ////////////////////////////////////////////////////////////////
    // KeyStore Access
    ////////////////////////////////////////////////////////////////

    /**
     * getKeyStore is an override level 1 to get the keystore - NOT IMPLEMENTED.
     *
     * @return java.security.KeyStore
     * @throws Exception always an UnsupportedOperationException, the raw keystore can't be accessed remotely.
     */
    public java.security.KeyStore getKeyStore()
        throws Exception
    {
        // Thrown on every call, before any channel check.
        throw new UnsupportedOperationException("can't access raw keystore remotely");
    }

    /**
     * generateSelfSignedCert is an override level 1 to generate a self-signed cert remotely.
     *
     * @param alias - String alias of the entry to generate a self-signed cert for.
     * @param commonName - String common name for X.500 Distinquished Name (may be null).
     * @param organizationalUnit - String orgnizational unit for X.500 Distinquished Name (may be null).
     * @param organization - String for X.500 Distinquished Name (may be null).
     * @param locationOrCityCode - String for X.500 Distinquished Name (may be null).
     * @param stateOrProvinceNameCode - String for X.500 Distinquished Name (may be null).
     * @param twoDigitCountryCode - String for X.500 Distinquished Name (may be null).
     * @param startDate - Date ssl certificate start valid date.
     * @param endDate - Date ssl certificate end valid date.
     * @param keySize - int key size parameter
     * @param algorithm - int algorithm of the key.
     * @param sigAlgName - String signature algorithm name for the certificate
     * @param provider - String provider name to be used to generate the certificate.
     * @return integer a request id which can be used with getCertGenerationStatus(int) to determine if the request succeeded or not
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public int generateSelfSignedCert(
        String alias,
        String commonName, String organizationalUnit, String organization,
        String locationOrCityCode, String stateOrProvinceNameCode, String twoDigitCountryCode,
        Date startDate, Date endDate,
        int keySize, int algorithm,
        String sigAlgName,
        String provider)
        throws Exception
    {
        checkChannel();

        // Assemble the X.500 Distinguished Name
        String dn = CertUtils.assembleDN(commonName, organizationalUnit, organization, locationOrCityCode, stateOrProvinceNameCode, twoDigitCountryCode);

        // The returned id only identifies an asynchronous request; poll getCertGenerationStatus
        // for the result.
        return channel.keyStoreGenerateSelfSignedCert(isTrustStore, alias, dn, startDate, endDate, keySize, algorithm, sigAlgName, provider);
    }

    /**
     * generateSelfSignedCert is an override level 1 to generate a self-signed cert remotely.
     *
     * @param alias - String alias of the entry to generate a self-signed cert for.
     * @param dn - String X509 format Distinguished Name to assign to the certificate
     * @param startDate - Date ssl certificate start valid date.
     * @param endDate - Date ssl certificate end valid date.
     * @param keySize - int key size parameter
     * @param algorithm - int algorithm of the key.
     * @param sigAlgName - String signature algorithm name for the certificate
     * @param provider - String provider name to be used to generate the certificate.
     * @return integer a request id which can be used with getCertGenerationStatus(int) to determine if the request succeeded or not
     */
    public int generateSelfSignedCert(
        String alias,
        String dn,
        Date startDate, Date endDate,
        int keySize, int algorithm,
        String sigAlgName,
        String provider)
        throws Exception
    {
        checkChannel();
        return channel.keyStoreGenerateSelfSignedCert(isTrustStore, alias, dn, startDate, endDate, keySize, algorithm, sigAlgName, provider);
    }

    /**
     * getCertGenerationStatus is an override level 1 to get the certificate generation status.
     *
     * @param requestId - int id representing the ssl certificate request.
     * @return int indicating the status of the key/cert generation.
     * @throws Exception if the channel call fails.
     */
    public int getCertGenerationStatus(int requestId)
        throws Exception
    {
        // No checkChannel here, so this relies on a channel resolved by an earlier call on this
        // object, for example the generate request; a fresh instance would dereference null.
        return channel.keyGetCertGenerationStatus(isTrustStore, requestId);
    }

    /**
     * generateCSR is an override level 1 to generate a certificate signing request.
     *
     * @param alias - String alias of the entry to generate a self-signed cert for.
     * @param subjectDN - String X509 format Distinguished Name to assign to the certificate
     * @return NPKCS10CertificationRequest of the CSR.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public NPKCS10CertificationRequest generateCSR(String alias, String subjectDN)
        throws Exception
    {
        checkChannel();
        return channel.keyStoreGenerateCSR(isTrustStore, alias, subjectDN);
    }

    /**
     * canGenerateCertificate determines if CSR can be generated or not.
     *
     * @return boolean true if it can be generated.
     */
    public boolean canGenerateCertificate()
    {
        // Always true for a remote store; no channel is consulted.
        return true;
    }

    ////////////////////////////////////////////////////////////////
    // Manifesto
    ////////////////////////////////////////////////////////////////

    /**
     * initFields initializes all fields during construction.
     */
    private void initFields()
    {
        // Overwritten straight away by the constructor's argument.
        isTrustStore = false;
    }

    ////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////

    /**
     * Constructor of client keystore utility.
     *
     * @param parent - BComponent parent of the channel.
     * @param isTrustStore - boolean indicates if the channel is for the keystore or truststore.
     */
    public ChannelKeyStore(BComponent parent, boolean isTrustStore)
    {
        super(parent);
        this.initFields();
        // Fixed for the life of this object; create another instance to reach the other store.
        this.isTrustStore = isTrustStore;
    }

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

    private boolean isTrustStore;
    /**
     * Shared across all instances through the "crypto" log.
     */
    protected static Log log = Log.getLog("crypto");
}
