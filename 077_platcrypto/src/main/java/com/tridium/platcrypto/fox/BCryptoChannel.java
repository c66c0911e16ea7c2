/*
 * Exposes a crypto manager's key store, trust store, crypto provider list and host exemption store
 * over a Fox channel named "crypto". Each operation appears twice: a public method builds a
 * FoxRequest under a command name, blocks on sendSync and decodes the FoxResponse, and a private
 * overload with the same name, chosen by process(), runs the operation and encodes the result. The
 * key-store and exemption handlers act on the shared service field, which sessionOpened must set
 * first; the two provider handlers read NProvider.getProviders instead. Certificates, keys,
 * providers and exemptions travel as strings through their encode and decode helpers, and a
 * useTrustStore flag on each key-store request selects the trust store or the key store through
 * getCorrectKeyStore.
 */
package com.tridium.platcrypto.fox;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NKey;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.provider.IProvider;
import com.tridium.crypto.core.provider.NProvider;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nre.util.LegacyStorageUtil;
import com.tridium.sys.Nre;

import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.log.Log;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

/**
 * Fox channel giving access to the key store, trust store, providers and
 * host exemptions of a crypto manager.
 */
public class BCryptoChannel
        extends BFoxChannel
{


    /**
     * Returns the static TYPE that Sys.loadType built from this class.
     */
    public Type getType()
    {
        return TYPE;
    }

    /**
     * <p>
     * Gets called when the session is opened.  If the
     * channel was started in LocalHost then the local crypto manager
     * is used, for a fox session the requests go through this channel.
     * </p>
     */
    public void sessionOpened()
            throws Exception
    {
        // Only a running channel binds a crypto manager; otherwise service keeps its earlier
        // value, which is null if nothing set it before, and the key-store and exemption handlers
        // have no store to reach.
        if (isRunning()) {
            Log.getLog("crypto").trace("pairing CertManagerService with CryptoChannel");

            BISession session = getSession();

            // A local host session uses the CoreCryptoManager obtained from Nre's security info
            // provider directly, a Fox session gets a ChannelCryptoManager built around this
            // channel, and any other session type leaves service unchanged.
            if (session instanceof BLocalHost) {
                service = CoreCryptoManager.get(Nre.getSecurityInfoProvider());
            } else if (session instanceof BFoxSession) {
                service = new ChannelCryptoManager(this);
            }
        }
    }


    /**
     * Called when the host FoxSession/LocalHost has closed.
     */
    public void sessionClosed(Throwable e)
            throws Exception
    {
        // Only logs; service is not cleared here, so it keeps the manager chosen when the session
        // opened.
        Log.getLog("crypto").trace("unpairing CertManagerService with CryptoChannel");
    }


    /**
     * <p>
     * Process the command.
     * </p>
     *
     * @return the response to the command.
     * @throws Throwable when a processing error occurs.
     */
    public FoxResponse process(FoxRequest fr)
            throws Throwable
    {
        // The command string selects the private handler for the matching constant; each constant
        // is also the command that one public client method sends, so both ends must use the same
        // names. Anything unmatched ends in InvalidCommandException.
        String command = fr.command;

        if (command == KEYSTORE_SERVER_ALIASES) {
            return keyStoreServerAliases(fr);
        } else if (command == KEYSTORE_ALIASES) {
            return keyStoreAliases(fr);
        } else if (command == KEYSTORE_CONTAINS_ALIAS) {
            return keyStoreContainsAlias(fr);
        } else if (command == KEYSTORE_DELETE_ENTRY) {
            return keyStoreDeleteEntry(fr);
        } else if (command == KEYSTORE_GET_CERTIFICATE) {
            return keyStoreGetCertificate(fr);
        } else if (command == KEYSTORE_GET_CERTIFICATE_ALIAS) {
            return keyStoreGetCertificateAlias(fr);
        } else if (command == KEYSTORE_GET_CERTIFICATE_CHAIN) {
            return keyStoreGetCertificateChain(fr);
        } else if (command == KEYSTORE_GET_CREATION_DATE) {
            return keyStoreGetCreationDate(fr);
        } else if (command == KEYSTORE_GET_KEY) {
            return keyStoreGetKey(fr);
        } else if (command == KEYSTORE_IS_CERTIFICATE_ENTRY) {
            return keyStoreIsCertificateEntry(fr);
        } else if (command == KEYSTORE_IS_KEY_ENTRY) {
            return keyStoreIsKeyEntry(fr);
        } else if (command == KEYSTORE_SET_CERTIFICATE_ENTRY) {
            return keyStoreSetCertificateEntry(fr);
        } else if (command == KEYSTORE_SET_KEY_ENTRY_0) {
            return keyStoreSetKeyEntry0(fr);
        } else if (command == KEYSTORE_SET_KEY_ENTRY_1) {
            return keyStoreSetKeyEntry1(fr);
        } else if (command == KEYSTORE_SIZE) {
            return keyStoreSize(fr);
        } else if (command == KEYSTORE_SAVE) {
            return keyStoreSave(fr);
        } else if (command == KEYSTORE_GET_CERTIFICATES) {
            return keyStoreGetCertificates(fr);
        } else if (command == KEYSTORE_DELETE_ENTRIES) {
            return keyStoreDeleteEntries(fr);
        } else if (command == KEYSTORE_FIND_CERTIFICATE) {
            return keyStoreFindCertificate(fr);
        } else if (command == KEY_GENERATE_SELF_SIGNED_CERT) {
            return keyStoreGenerateSelfSignedCert(fr);
        } else if (command == KEY_GET_CERT_GENERATION_STATUS) {
            return keyGetCertGenerationStatus(fr);
        } else if (command == KEY_GENERATE_CSR) {
            return keyStoreGenerateCSR(fr);
        } else if (command == PROVIDER_PROVIDERS) {
            return providerProviders(fr);
        } else if (command == PROVIDER_GET_PROVIDER) {
            return providerGetProvider(fr);
        } else if (command == EXEMPTION_EXEMPTIONS) {
            return exemptionExemptions(fr);
        } else if (command == EXEMPTION_SET_EXEMPTION) {
            return exemptionSetExemption(fr);
        } else if (command == EXEMPTION_DELETE_EXEMPTION) {
            return exemptionDeleteExemption(fr);
        } else if (command == EXEMPTION_GET_EXEMPTION) {
            return exemptionGetExemption(fr);
        } else if (command == EXEMPTION_SAVE) {
            return exemptionSave(fr);
        } else {
            // Unknown commands are rejected rather than ignored, so the sender's sendSync gets an
            // error instead of an empty response.
            throw new InvalidCommandException(command);
        }
    }

    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public Enumeration keyStoreServerAliases()
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_SERVER_ALIASES);
        // if we're calling this in a remote context we know we're always dealing
        //  with the server keystore
        fr.add("useTrustStore", false);
        FoxResponse resp = sendSync(fr);

        // The handler adds one "alias" value per accepted alias, and listStrings returns them all
        // as an array that is wrapped into the Enumeration the key-store interface expects.
        return Collections.enumeration(Arrays.asList(resp.listStrings("alias")));
    }

    @SuppressWarnings("unchecked")
    private final FoxResponse keyStoreServerAliases(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        // The handler still honours the flag, even though the public client method always sends
        // false.
        ICoreKeyStore ks = getCorrectKeyStore(fr);

        Enumeration enumeration = ks.aliases();

        // Walks every alias of the chosen store and keeps only those that
        // CertUtils.isValidServerCert accepts for that store; aliases it rejects never reach the
        // client.
        while (enumeration.hasMoreElements()) {
            String alias = (String) enumeration.nextElement();
            if (CertUtils.isValidServerCert(alias, ks)) {
                resp.add("alias", alias);
            }
        }

        return resp;
    }

    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public Enumeration keyStoreAliases(boolean useTrustStore)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_ALIASES);
        fr.add("useTrustStore", useTrustStore);
        // Unlike keyStoreServerAliases, the caller picks the store and no filtering happens on the
        // serving side.
        FoxResponse resp = sendSync(fr);

        return Collections.enumeration(Arrays.asList(resp.listStrings("alias")));

    }


    @SuppressWarnings("unchecked")
    private final FoxResponse keyStoreAliases(FoxRequest fr)
            throws Exception
    {
        // Every alias of the chosen store is sent, each as another "alias" value.
        FoxResponse resp = new FoxResponse(fr);
        Enumeration enumeration = getCorrectKeyStore(fr).aliases();

        while (enumeration.hasMoreElements()) {
            resp.add("alias", (String) enumeration.nextElement());
        }

        return resp;
    }

    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public boolean keyStoreContainsAlias(boolean useTrustStore, String alias)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_CONTAINS_ALIAS);
        fr.add("useTrustStore", useTrustStore);
        fr.add("alias", alias);
        FoxResponse resp = sendSync(fr);
        // Read without a default because the handler sets "containsAlias" on every response it
        // returns.
        return resp.getBoolean("containsAlias");
    }


    private final FoxResponse keyStoreContainsAlias(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);

        // The boolean from the chosen store is sent back as is.
        resp.add("containsAlias",
                getCorrectKeyStore(fr).containsAlias(fr.getString("alias")));

        return resp;
    }

    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public void keyStoreDeleteEntry(boolean useTrustStore, String alias)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_DELETE_ENTRY);
        fr.add("useTrustStore", useTrustStore);
        fr.add("alias", alias);
        // The response carries no fields; sendSync only waits for the serving side to finish the
        // delete.
        sendSync(fr);
    }


    private final FoxResponse keyStoreDeleteEntry(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);

        // The change is made to the in-memory store; writing it out needs a separate keyStoreSave
        // call, since this handler does not save.
        getCorrectKeyStore(fr).deleteEntry(fr.getString("alias"));

        return resp;
    }

    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public X509Certificate keyStoreGetCertificate(boolean useTrustStore, String alias)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_GET_CERTIFICATE);
        fr.add("useTrustStore", useTrustStore);
        fr.add("alias", alias);
        FoxResponse resp = sendSync(fr);
        // The handler leaves "certificate" out when the store has no certificate for the alias, so
        // the null default makes this method return null instead of decoding.
        String unDecodedCert = resp.getString("certificate", null);

        return (unDecodedCert != null) ? NX509Certificate.decodeFromString(unDecodedCert) : null;
    }


    private final FoxResponse keyStoreGetCertificate(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        X509Certificate cert = getCorrectKeyStore(fr).getCertificate(fr.getString("alias"));

        // Adding the field only for a non-null certificate is what signals "no certificate" to the
        // client.
        if (cert != null) {
            resp.add("certificate", NX509Certificate.encodeToString(cert));
        }

        return resp;
    }

    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public String keyStoreGetCertificateAlias(boolean useTrustStore, X509Certificate cert)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_GET_CERTIFICATE_ALIAS);
        fr.add("useTrustStore", useTrustStore);
        // The certificate travels as the string from NX509Certificate.encodeToString and is
        // decoded again on the serving side.
        fr.add("certificate", NX509Certificate.encodeToString(cert));
        FoxResponse resp = sendSync(fr);
        // A missing "alias" field means the store found no alias for this certificate, and the
        // result is null.
        String alias = resp.getString("alias", null);
        return alias;
    }


    private final FoxResponse keyStoreGetCertificateAlias(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        // The certificate is decoded and cast to X509Certificate before the lookup; the alias is
        // only added when the store returns one.
        String alias = getCorrectKeyStore(fr).getCertificateAlias(
                (X509Certificate) NX509Certificate.decodeFromString(fr.getString("certificate")));
        if (alias != null) {
            resp.add("alias", alias);
        }

        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public X509Certificate[] keyStoreGetCertificateChain(boolean useTrustStore, String alias)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_GET_CERTIFICATE_CHAIN);
        fr.add("useTrustStore", useTrustStore);
        fr.add("alias", alias);
        FoxResponse resp = sendSync(fr);

        // Chain certificates come back as repeated "certificateChain" strings in the order the
        // handler added them.
        String[] unDecodedCerts = resp.listStrings("certificateChain");
        X509Certificate[] x509Certs = null;

        // An empty list becomes null rather than an empty array, matching a store that returned
        // null; for example, zero strings give null, while three strings give a three-element
        // array with each entry decoded and cast in place.
        if (unDecodedCerts.length > 0) {
            x509Certs = new X509Certificate[unDecodedCerts.length];
            for (int i = 0; i < unDecodedCerts.length; ++i) {
                x509Certs[i] = (X509Certificate) NX509Certificate.decodeFromString(unDecodedCerts[i]);
            }


        }
        return x509Certs;
    }


    private final FoxResponse keyStoreGetCertificateChain(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        X509Certificate[] certs =
                getCorrectKeyStore(fr).getCertificateChain(fr.getString("alias"));

        // A null chain adds no values, which the client turns back into null.
        if (certs != null) {
            for (int i = 0; i < certs.length; ++i) {
                resp.add("certificateChain", NX509Certificate.encodeToString(certs[i]));
            }
        }

        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public Date keyStoreGetCreationDate(boolean useTrustStore, String alias)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_GET_CREATION_DATE);
        fr.add("useTrustStore", useTrustStore);
        fr.add("alias", alias);
        FoxResponse resp = sendSync(fr);

        // The date travels as the long from Date.getTime and is rebuilt into a Date here.
        long time = resp.getTime("creationDate");
        return new Date(time);
    }


    private final FoxResponse keyStoreGetCreationDate(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        Date creationDate = getCorrectKeyStore(fr).getCreationDate(fr.getString("alias"));

        // creationDate is sent as milliseconds through getTime, which the client reads with
        // resp.getTime.
        resp.add("creationDate", creationDate.getTime());

        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public Key keyStoreGetKey(boolean useTrustStore, String alias, char[] password)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_GET_KEY);
        fr.add("useTrustStore", useTrustStore);
        fr.add("alias", alias);
        // The password is optional; when given it is turned into a String and passed through
        // LegacyStorageUtil.encode, and the handler reverses that with LegacyStorageUtil.decode. A
        // null password leaves the field out and the store is then asked with a null password.
        if (password != null) {
            fr.add("password", LegacyStorageUtil.encode(new String(password)));
        }

        FoxResponse resp = sendSync(fr);

        Key key = null;
        if (resp.getBoolean("success", false)) // trapping UnrecoverableKeyException occurence
        {
            // With success true the key string is decoded with NKey; a missing "key" field still
            // leaves key null.
            String keyString = resp.getString("key", null);

            if (keyString != null) {
                key = NKey.decodeFromString(keyString);
            }
        } else {
            // The handler sends success false both for a null key and for a caught
            // UnrecoverableKeyException, and a response without the flag defaults to false, so all
            // these cases surface here as UnrecoverableKeyException.
            throw new UnrecoverableKeyException("unable to recover key");
        }

        return key;
    }


    private final FoxResponse keyStoreGetKey(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        ICoreKeyStore cks = getCorrectKeyStore(fr);

        try {
            // The presence check with a null default comes first, so the password is only decoded
            // when the client actually sent one.
            String passwd = fr.getString("password", null);
            char[] password = null;

            if (passwd != null) {
                password = LegacyStorageUtil.decode(fr.getString("password")).toCharArray();
            }
            Key k = cks.getKey(fr.getString("alias"), password
            );

            // A recovered key goes back encoded by NKey.encodeToString together with the success
            // flag the client checks first.
            if (k != null) {
                resp.add("success", true);
                resp.add("key", NKey.encodeToString(k));
            } else // general error trapping that does not show up as an UnrecoverableKeyException
            // even though it really is
            {
                resp.add("success", false);
            }
        } catch (UnrecoverableKeyException e) {
            // The KeyStore may throw UnrecoverableKeyException when the key could not be
            // recovered, for example when the entry is a trusted certificate instead of a key.
            // The caller gets a failure flag instead of an exception.
            resp.add("success", false); // we couldn't recover a key
        }

        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public boolean keyStoreIsCertificateEntry(boolean useTrustStore, String alias)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_IS_CERTIFICATE_ENTRY);
        fr.add("useTrustStore", useTrustStore);
        fr.add("alias", alias);
        FoxResponse resp = sendSync(fr);
        // Read without a default because the handler always sets "isCertificateEntry".
        return resp.getBoolean("isCertificateEntry");
    }

    private final FoxResponse keyStoreIsCertificateEntry(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);

        // The store's answer for the alias is returned unchanged.
        resp.add("isCertificateEntry", getCorrectKeyStore(fr).isCertificateEntry(fr.getString("alias")));

        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public boolean keyStoreIsKeyEntry(boolean useTrustStore, String alias)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_IS_KEY_ENTRY);
        fr.add("useTrustStore", useTrustStore);
        fr.add("alias", alias);
        FoxResponse resp = sendSync(fr);
        // Read without a default because the handler always sets "isKeyEntry".
        return resp.getBoolean("isKeyEntry");
    }


    private final FoxResponse keyStoreIsKeyEntry(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);

        // The store's answer for the alias is returned unchanged.
        resp.add("isKeyEntry", getCorrectKeyStore(fr).isKeyEntry(fr.getString("alias")));

        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public void keyStoreSetCertificateEntry(boolean useTrustStore, String alias, X509Certificate cert)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_SET_CERTIFICATE_ENTRY);
        fr.add("useTrustStore", useTrustStore);
        fr.add("alias", alias);
        // The certificate travels encoded as a string and is decoded and cast on the serving side.
        fr.add("certificate", NX509Certificate.encodeToString(cert));
        sendSync(fr);
    }


    private final FoxResponse keyStoreSetCertificateEntry(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        ICoreKeyStore ks = getCorrectKeyStore(fr);
        X509Certificate cert = (X509Certificate) NX509Certificate.decodeFromString(fr.getString("certificate"));

        // Stores the decoded certificate under the alias in the store picked by the request's
        // flag; nothing is saved until keyStoreSave.
        ks.setCertificateEntry(fr.getString("alias"), cert);

        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public void keyStoreSetKeyEntry0(boolean useTrustStore, String alias, byte[] encodedKey,
                                     X509Certificate[] certificates)
            throws Exception
    {
        // This variant sends a key that is already encoded, as a blob under "key", with no
        // password.
        FoxRequest fr = makeRequest(KEYSTORE_SET_KEY_ENTRY_0);
        fr.add("useTrustStore", useTrustStore);
        fr.add("alias", alias);
        fr.add("key", encodedKey);

        // Each chain certificate becomes another "chain" value; a null array sends no chain values
        // at all.
        if (certificates != null) {
            for (int i = 0; i < certificates.length; ++i) {
                fr.add("chain", NX509Certificate.encodeToString(certificates[i]));
            }
        }

        sendSync(fr);
    }


    private final FoxResponse keyStoreSetKeyEntry0(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        ICoreKeyStore ks = getCorrectKeyStore(fr);
        // The encoded key bytes are passed to the store exactly as received.
        byte[] encodedKey = fr.getBlob("key");

        X509Certificate chain[] = null;
        X509Certificate certs[] = null;

        try {
            // The chain array is sized from the received values before decoding; if a decode
            // throws IOException partway, the slots after it stay null and that array is still
            // stored, and if listStrings itself throws, chain stays null.
            String[] unDecodedCerts = fr.listStrings("chain");

            chain = new X509Certificate[unDecodedCerts.length];

            for (int i = 0; i < unDecodedCerts.length; ++i) {
                chain[i] = (X509Certificate)
                        NX509Certificate.decodeFromString(unDecodedCerts[i]);
            }
        }
        catch (java.io.IOException e) {
            // keep whatever part of the chain was decoded
        } finally {
            // The finally assignment hands chain to certs on both the normal path and the
            // IOException path.
            certs = chain;
        }

        // Stores the key bytes and whatever chain was built under the alias; saving needs a
        // separate keyStoreSave.
        ks.setKeyEntry(fr.getString("alias"), encodedKey, certs);


        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public void keyStoreSetKeyEntry1(boolean useTrustStore, String alias, Key key, char[] password,
                                     X509Certificate[] certificates)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_SET_KEY_ENTRY_1);
        fr.add("useTrustStore", useTrustStore);
        fr.add("alias", alias);
        // Unlike keyStoreSetKeyEntry0, the Key object is encoded here with NKey.encodeToString and
        // an optional password goes along.
        fr.add("key", NKey.encodeToString(key));

        if (password != null) {
            // Uses the same LegacyStorageUtil encoding as keyStoreGetKey, so the handler can
            // decode it the same way.
            fr.add("password", LegacyStorageUtil.encode(new String(password)));
        }

        if (certificates != null) {
            for (int i = 0; i < certificates.length; ++i) {
                fr.add("chain", NX509Certificate.encodeToString(certificates[i]));
            }
        }

        sendSync(fr);
    }


    private final FoxResponse keyStoreSetKeyEntry1(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        ICoreKeyStore ks = getCorrectKeyStore(fr);
        // Rebuilds the Key from the string the client made with NKey.encodeToString.
        Key key = NKey.decodeFromString(fr.getString("key"));

        char[] password = null;

        // The password is decoded only when present; otherwise setKeyEntry receives null.
        if (fr.getString("password", null) != null) {
            password = LegacyStorageUtil.decode(fr.getString("password")).toCharArray();
        }

        X509Certificate chain[] = null;
        X509Certificate certs[] = null;

        // Same chain decoding and IOException handling as keyStoreSetKeyEntry0: a failure leaves
        // later slots null, or the whole chain null if listing fails.
        try {
            String[] unDecodedCerts = fr.listStrings("chain");

            chain = new X509Certificate[unDecodedCerts.length];

            for (int i = 0; i < unDecodedCerts.length; ++i) {
                chain[i] = (X509Certificate)
                        NX509Certificate.decodeFromString(unDecodedCerts[i]);
            }
        }
        catch (java.io.IOException e) {
            // keep whatever part of the chain was decoded
        } finally {
            certs = chain;
        }
        // Stores key, password and chain under the alias; nothing is saved here.
        ks.setKeyEntry(fr.getString("alias"), key, password, certs);


        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public int keyStoreSize(boolean useTrustStore)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_SIZE);
        fr.add("useTrustStore", useTrustStore);
        FoxResponse resp = sendSync(fr);
        // Read without a default because the handler always sets "size".
        return resp.getInt("size");
    }


    private final FoxResponse keyStoreSize(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);

        resp.add("size", getCorrectKeyStore(fr).size());

        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public void keyStoreSave(boolean useTrustStore)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_SAVE);
        fr.add("useTrustStore", useTrustStore);
        sendSync(fr);
    }


    private final FoxResponse keyStoreSave(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);

        // Writes the chosen store out; none of the set or delete handlers in this channel call
        // save on their own.
        getCorrectKeyStore(fr).save();

        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public Enumeration keyStoreGetCertificates(boolean useTrustStore)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_GET_CERTIFICATES);
        fr.add("useTrustStore", useTrustStore);
        FoxResponse resp = sendSync(fr);

        String[] unDecodedCerts = resp.listStrings("cert");
        // Collects decoded entries in an Array built for the NX509CertificateEntry element class
        // loaded by loadClass at class initialisation.
        Array certificates = new Array(x509EntryArrayClass);

        for (int i = 0; i < unDecodedCerts.length; ++i) {
            // Each "cert" string is decoded as a full NX509CertificateEntry, matching the entry
            // form the handler encodes.
            certificates.add(NX509CertificateEntry.decodeFromString(unDecodedCerts[i]));
        }
        return Collections.enumeration(certificates.list());
    }


    private final FoxResponse keyStoreGetCertificates(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);

        // The enumeration's elements are cast to NX509CertificateEntry, so a store must yield that
        // type here or the cast throws ClassCastException.
        Enumeration certs = getCorrectKeyStore(fr).getCertificates();

        while (certs.hasMoreElements()) {
            NX509CertificateEntry cert = (NX509CertificateEntry) certs.nextElement();

            // Each entry is encoded whole with its own encodeToString and added as another "cert"
            // value.
            resp.add("cert", cert.encodeToString());
        }

        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public String keyStoreFindCertificate(boolean useTrustStore, X509Certificate certificate)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_FIND_CERTIFICATE);
        fr.add("useTrustStore", useTrustStore);
        // The certificate is sent encoded; only its subject is used on the serving side.
        fr.add("certificate", NX509Certificate.encodeToString(certificate));
        FoxResponse resp = sendSync(fr);
        return resp.getString("alias", null);
    }


    @SuppressWarnings("unchecked")
    private final FoxResponse keyStoreFindCertificate(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        ICoreKeyStore ks = getCorrectKeyStore(fr);
        // The matching is by subject distinguished name, not by certificate equality: two
        // different certificates with the same subject both match, and the first alias the
        // enumeration reaches wins.
        X509Certificate x509Passed = (X509Certificate) NX509Certificate.decodeFromString(fr.getString("certificate"));
        X509Principal dnPassed = PrincipalUtil.getSubjectX509Principal(x509Passed);

        // iterate through the X.509 certificates until one with the same subject is found
        for (Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            X509Certificate x509Stored = ks.getCertificate(name);

            // Stored certificates whose type is not "X.509" are skipped before their subject is
            // read.
            if (!x509Stored.getType().equals("X.509")) {
                continue;
            }

            X509Principal dnStored = PrincipalUtil.getSubjectX509Principal(x509Stored);

            if (dnPassed.equals(dnStored)) {
                resp.add("alias", name);
                // Returns on the first match so only one alias is ever added.
                return resp;
            }
        }

        // With no match the response has no "alias" field, and the client method returns null.
        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public void keyStoreDeleteEntries(boolean useTrustStore, String aliases[])
            throws Exception
    {
        FoxRequest fr = makeRequest(KEYSTORE_DELETE_ENTRIES);
        fr.add("useTrustStore", useTrustStore);
        // Each alias becomes another "alias" value; an empty array sends none and the handler then
        // deletes nothing.
        for (int i = 0; i < aliases.length; ++i) {
            fr.add("alias", aliases[i]);
        }
        sendSync(fr);
    }


    private final FoxResponse keyStoreDeleteEntries(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        ICoreKeyStore ks = getCorrectKeyStore(fr);
        // The aliases are deleted one by one in the order listStrings returns them, without a
        // save.
        String[] aliases = fr.listStrings("alias");

        for (int i = 0; i < aliases.length; ++i) {

            // Each deletion is traced on the "crypto" log before it is made.
            log.trace(new StringBuffer("deleting entry ").append(aliases[i]).toString());

            ks.deleteEntry(aliases[i]);
        }

        return resp;
    }

    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public int keyStoreGenerateSelfSignedCert(boolean useTrustStore, String alias, String distinguishedName,
                                              Date notBefore, Date notAfter, int keylength, int keyUsage,
                                              String subjectAltName, String password)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEY_GENERATE_SELF_SIGNED_CERT);
        fr.add("useTrustStore", useTrustStore);
        fr.add("alias", alias);
        // Dates travel as their getTime longs, and subjectAltName travels under the field name
        // "email".
        fr.add("dn",distinguishedName);
        fr.add("notBefore", notBefore.getTime());
        fr.add("notAfter", notAfter.getTime());
        fr.add("keySize",keylength);
        fr.add("keyUsage",keyUsage);
        fr.add("email",subjectAltName);
        // This password is sent as given, without the LegacyStorageUtil encoding used by
        // keyStoreGetKey and keyStoreSetKeyEntry1.
        fr.add("password",password);

        FoxResponse resp = sendSync(fr);

        // The id returned by the store is what keyGetCertGenerationStatus takes; a response
        // without it yields -1.
        return resp.getInt("requestId",-1);
    }


    private final FoxResponse keyStoreGenerateSelfSignedCert(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        ICoreKeyStore ks = getCorrectKeyStore(fr);

        // "email" and "password" are read with null defaults, so the store receives null when the
        // client sent null for them.
        int requestId = ks.generateSelfSignedCert(
                                    fr.getString("alias"),
                                    fr.getString("dn"),
                                    new Date(fr.getTime("notBefore")),
                                    new Date(fr.getTime("notAfter")),
                                    fr.getInt("keySize"),
                                    fr.getInt("keyUsage"),
                                    fr.getString("email",null),
                                    fr.getString("password",null) );

        resp.add("requestId",requestId);

        return resp;
    }

    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public int keyGetCertGenerationStatus(boolean useTrustStore, int requestId)
            throws Exception
    {
        FoxRequest fr = makeRequest(KEY_GET_CERT_GENERATION_STATUS);
        fr.add("useTrustStore", useTrustStore);
        fr.add("requestId", requestId);

        FoxResponse resp = sendSync(fr);

        // A response without "status" yields -1.
        return resp.getInt("status",-1);
    }


    private final FoxResponse keyGetCertGenerationStatus(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        ICoreKeyStore ks = getCorrectKeyStore(fr);

        // A missing requestId defaults to -1 and is passed to the store unchanged; the id is
        // echoed back with the status.
        int requestId = fr.getInt("requestId", -1);
        int status = ks.getCertGenerationStatus(requestId);

        resp.add("requestId",requestId);
        resp.add("status",status);

        return resp;
    }


    /**
     * <p>
     * see interface: com.tridium.crypto.core.io.ICoreKeyStore.java
     * </p>
     */
    public NPKCS10CertificationRequest keyStoreGenerateCSR(boolean useTrustStore,String alias, String password)
        throws Exception
    {
        FoxRequest fr = makeRequest(KEY_GENERATE_CSR);
        fr.add("useTrustStore", useTrustStore);
        fr.add("alias",alias);

        // The optional password travels under "passwd", not "password" as in the other commands,
        // and the handler reads that same key with a null default.
        if(password != null)
            fr.add("passwd",password);

        FoxResponse resp = sendSync(fr);

        // The "csr" string made by the handler's encodeToString is turned back into a request
        // object with NPKCS10CertificationRequest.make.
        return NPKCS10CertificationRequest.make(resp.getString("csr"));
    }


    private final FoxResponse keyStoreGenerateCSR(FoxRequest fr)
        throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);

        ICoreKeyStore ks = getCorrectKeyStore(fr);

        NPKCS10CertificationRequest csr = ks.generateCSR(fr.getString("alias"), fr.getString("passwd",null) );

        resp.add("csr",csr.encodeToString());

        return resp;
    }

    /**
     * Lists the crypto providers of the serving side; no store flag is sent because providers are
     * not held by a key store.
     */
    public Enumeration providerProviders()
            throws Exception
    {
        FoxRequest fr = makeRequest(PROVIDER_PROVIDERS);
        FoxResponse resp = sendSync(fr);

        Vector providers = new Vector();

        String[] unDecodedProviders = resp.listStrings("provider");

        for (int i = 0; i < unDecodedProviders.length; ++i) {
            // Each "provider" string is decoded into an NProvider and collected in a Vector whose
            // elements() serves as the Enumeration.
            providers.add(NProvider.decodeFromString(unDecodedProviders[i]));
        }

        return providers.elements();
    }

    private final FoxResponse providerProviders(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        // Uses NProvider.getProviders in this process rather than the service field, so this
        // handler runs even when no crypto manager is bound.
        NProvider[] providers = NProvider.getProviders();

        for (int i = 0; i < providers.length; ++i) {
            resp.add("provider", providers[i].encodeToString());
        }

        return resp;
    }

    public IProvider providerGetProvider(String providerName)
            throws Exception
    {
        FoxRequest fr = makeRequest(PROVIDER_GET_PROVIDER);
        fr.add("name", providerName);
        FoxResponse resp = sendSync(fr);

        String provider = resp.getString("provider", null);
        // A missing "provider" field, meaning no provider had that name, returns null.
        return provider == null ? null : NProvider.decodeFromString(provider);
    }


    private final FoxResponse providerGetProvider(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        NProvider[] providers = NProvider.getProviders();
        String name = fr.getString("name");

        for (int i = 0; i < providers.length; ++i) {
            // The first provider whose name equals the requested one exactly is sent, and the loop
            // stops there.
            if (name.equals(providers[i].getName())) {
                resp.add("provider", providers[i].encodeToString());
                break;
            }
        }

        return resp;
    }



    /**
     * <p>
     * see the exemption store of com.tridium.crypto.core.io.ICoreCryptoManager
     * </p>
     */
    public Enumeration exemptionExemptions()
            throws Exception
    {
        FoxRequest fr = makeRequest(EXEMPTION_EXEMPTIONS);
        FoxResponse resp = sendSync(fr);

        String[] unDecodedExemptions = resp.listStrings("exemption");
        // Exemptions are collected in an Array built for the NHostExemption element class loaded
        // at class initialisation.
        Array exemptions = new Array(hostExemptionArrayClass);

        for (int i = 0; i < unDecodedExemptions.length; ++i) {
            exemptions.push(NHostExemption.decodeFromString(unDecodedExemptions[i]));
        }

        return Collections.enumeration(exemptions.list());
    }


    private final FoxResponse exemptionExemptions(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        // All exemption handlers go to service.getExemptionStore(); no trust-store flag applies to
        // exemptions.
        Enumeration exemptions = service.getExemptionStore().exemptions();

        while (exemptions.hasMoreElements()) {
            NHostExemption ex = (NHostExemption) exemptions.nextElement();

            resp.add("exemption", ex.encodeToString());
        }

        return resp;
    }


    /**
     * <p>
     * see the exemption store of com.tridium.crypto.core.io.ICoreCryptoManager
     * </p>
     */
    public void exemptionSetExemption(NHostExemption exemption)
            throws Exception
    {
        FoxRequest fr = makeRequest(EXEMPTION_SET_EXEMPTION);
        // The exemption travels as its encodeToString form, which the handler passes to
        // NHostExemption.make.
        fr.add("exemption", exemption.encodeToString());
        sendSync(fr);
    }


    private final FoxResponse exemptionSetExemption(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);

        // The store receives the rebuilt exemption; it is not written out until exemptionSave.
        service.getExemptionStore().
                setExemption(NHostExemption.make(fr.getString("exemption")));

        return resp;
    }


    /**
     * <p>
     * see the exemption store of com.tridium.crypto.core.io.ICoreCryptoManager
     * </p>
     */
    public void exemptionDeleteExemption(String host)
            throws Exception
    {
        FoxRequest fr = makeRequest(EXEMPTION_DELETE_EXEMPTION);
        fr.add("host", host);
        sendSync(fr);
    }


    private final FoxResponse exemptionDeleteExemption(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);

        // Removes the exemption for the host string as sent by the client.
        service.getExemptionStore().deleteExemption(fr.getString("host"));

        return resp;
    }


    /**
     * <p>
     * see the exemption store of com.tridium.crypto.core.io.ICoreCryptoManager
     * </p>
     */
    public NHostExemption exemptionGetExemption(String host)
            throws Exception
    {
        FoxRequest fr = makeRequest(EXEMPTION_GET_EXEMPTION);
        fr.add("host", host);
        FoxResponse resp = sendSync(fr);

        // The "exemption" field is read without a default and rebuilt with NHostExemption.make.
        return NHostExemption.make(resp.getString("exemption"));
    }


    private final FoxResponse exemptionGetExemption(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);
        NHostExemption ex =
                service.getExemptionStore().getExemption(fr.getString("host"));

        // Encodes whatever exemption the store returns for the host.
        resp.add("exemption", ex.encodeToString());

        return resp;
    }


    /**
     * <p>
     * see the exemption store of com.tridium.crypto.core.io.ICoreCryptoManager
     * </p>
     */
    public void exemptionSave()
            throws Exception
    {
        FoxRequest fr = makeRequest(EXEMPTION_SAVE);
        sendSync(fr);
    }


    private final FoxResponse exemptionSave(FoxRequest fr)
            throws Exception
    {
        FoxResponse resp = new FoxResponse(fr);

        // Saves the exemption store only; key and trust stores are saved through keyStoreSave.
        service.getExemptionStore().save();

        return resp;
    }


    /**
     * Reads "useTrustStore" without a default, so every key-store command must carry the flag;
     * true gives service.getTrustStore() and false gives service.getKeyStore(), as with
     * keyStoreServerAliases, which always sends false and so lands on the key store.
     */
    private final ICoreKeyStore getCorrectKeyStore(FoxRequest fr)
            throws Exception
    {
        // return the correct keystore
        if (fr.getBoolean("useTrustStore")) {
            return service.getTrustStore();
        } else {
            return service.getKeyStore();
        }
    }

    /**
     * Loaded once when the class initialises and returned by getType.
     */
    public static final Type TYPE = Sys.loadType(BCryptoChannel.class);

    public BCryptoChannel()
    {
        // Registers the channel under the name "crypto", the same name used for the log below.
        super("crypto");
        initFields();
    }

    private final void initFields()
    {


        validChannel = false;
    }

    /**
     * Resolves the ord "file:!" to a local directory; any failure along the way, including a
     * failed cast in getFilePath, falls back to Sys.getBajaHome().
     */
    public File getBaseDir() {
        try
        {
            return new File(getFilePath(BOrd.make("file:!")));
        }
        catch( Exception ex )
        {
           return Sys.getBajaHome();
        }
    }

    private static final String getFilePath(BOrd ord)
        throws IOException
    {
        // The last query of the parsed ord is cast to FilePath and mapped to a local file by
        // BFileSystem, whose path string is returned.
        OrdQuery[] parsed = ord.parse();
        FilePath path = (FilePath)parsed[parsed.length - 1];
        return BFileSystem.INSTANCE.pathToLocalFile(path).getPath();
    }


    /////////////////////////////////////////////////////////
    // Reflection
    /////////////////////////////////////////////////////////

    static Class loadClass(String name, boolean isParent)
    {
        try {
            // With isParent false the named class is taken as an array type and its component type
            // is returned, so "[Lcom.tridium.crypto.core.cert.NHostExemption;" yields
            // NHostExemption; with true the named class itself is returned. A missing class
            // becomes NoClassDefFoundError, which then fails this class's static initialisation.
            Class c = Class.forName(name);

            if (!isParent) {
                c = c.getComponentType();
            }

            return c;
        }
        catch (ClassNotFoundException e) {
            String msg = e.getMessage();
            throw new NoClassDefFoundError(msg);
        }
    }

    /////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////

    private static final String KEYSTORE_SERVER_ALIASES = "keystore.serverAliases";
    /**
     * These names go over the wire as the request command, so each must match on the sending and
     * the serving side.
     */
    private static final String KEYSTORE_ALIASES = "keystore.aliases";
    private static final String KEYSTORE_CONTAINS_ALIAS = "keystore.containsAlias";
    private static final String KEYSTORE_DELETE_ENTRY = "keystore.deleteEntry";
    private static final String KEYSTORE_GET_CERTIFICATE = "keystore.getCertificate";
    private static final String KEYSTORE_GET_CERTIFICATE_ALIAS = "keystore.getCertificateAlias";
    private static final String KEYSTORE_GET_CERTIFICATE_CHAIN = "keystore.getCertificateChain";
    private static final String KEYSTORE_GET_CREATION_DATE = "keystore.getCreationDate";
    private static final String KEYSTORE_GET_KEY = "keystore.getKey";
    private static final String KEYSTORE_IS_CERTIFICATE_ENTRY = "keystore.isCertificateEntry";
    private static final String KEYSTORE_IS_KEY_ENTRY = "keystore.isKeyEntry";
    private static final String KEYSTORE_SET_CERTIFICATE_ENTRY = "keystore.setCertificateEntry";
    private static final String KEYSTORE_SET_KEY_ENTRY_0 = "keystore.setKeyEntry0";
    private static final String KEYSTORE_SET_KEY_ENTRY_1 = "keystore.setKeyEntry1";
    private static final String KEYSTORE_SIZE = "keystore.size";
    private static final String KEYSTORE_SAVE = "keystore.save";
    private static final String KEYSTORE_GET_CERTIFICATES = "keystore.getCertificates";
    private static final String KEYSTORE_DELETE_ENTRIES = "keystore.deleteEntries";
    private static final String KEYSTORE_FIND_CERTIFICATE = "keystore.findCertificate";
    private static final String KEY_GENERATE_SELF_SIGNED_CERT = "keystore.generateSelfSignedCert";
    private static final String KEY_GET_CERT_GENERATION_STATUS = "keystore.getCertGenerationStatus";
    private static final String KEY_GENERATE_CSR = "keystore.generateCSR";
    private static final String PROVIDER_PROVIDERS = "provider.Providers";
    private static final String PROVIDER_GET_PROVIDER = "provider.getProvider";
    private static final String EXEMPTION_EXEMPTIONS = "exemption.exemptions";
    private static final String EXEMPTION_SET_EXEMPTION = "exemption.setExemption";
    private static final String EXEMPTION_DELETE_EXEMPTION = "exemption.deleteExemption";
    private static final String EXEMPTION_GET_EXEMPTION = "exemption.getExemption";
    private static final String EXEMPTION_SAVE = "exemption.save";

    /**
     * Set in sessionOpened and shared by every key-store and exemption handler.
     */
    private ICoreCryptoManager service;
    private boolean validChannel;
    /**
     * Used to trace deletions in keyStoreDeleteEntries.
     */
    private static Log log = Log.getLog("crypto");

    /**
     * Element classes for the Arrays built in keyStoreGetCertificates and exemptionExemptions,
     * resolved once at class initialisation.
     */
    static Class x509EntryArrayClass = loadClass("[Lcom.tridium.crypto.core.cert.NX509CertificateEntry;", false);
    static Class hostExemptionArrayClass = loadClass("[Lcom.tridium.crypto.core.cert.NHostExemption;", false);
}
