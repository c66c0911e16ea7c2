package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.CoreKeyStore;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreProviderInfo;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Crypto manager for the applet; only the trust store is supported.
 */
public class WbAppletCryptoManager implements ICoreCryptoManager {
    /**
     * The applet has no key store of its own, so every call to this method throws.
     */
    public ICoreKeyStore getKeyStore() throws Exception {
        throw new UnsupportedOperationException("not supported by the applet");
    }

    /**
     * Opens the JSSE trust store.
     */
    public ICoreKeyStore getTrustStore() throws Exception {
        File jsseTrustFile = null;
        String jsseTrustStore = System.getProperty("javax.net.ssl.trustStore", null);
        // Falls back to "changeit" when no trust store password property is set.
        String jsseTrustPassword = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        char[] password = jsseTrustPassword.toCharArray();
        // If the user has specified a javax.net.ssl.trustStore, then try
        // that. It's okay if the file doesn't exist, the defaults below
        // are tried instead.
        if (jsseTrustStore != null) {
            jsseTrustFile = new File(jsseTrustStore);
        }

        // Try to use a jssecacerts file if one exists
        if (jsseTrustStore == null || !jsseTrustFile.exists()) {
            jsseTrustFile = new File(System.getProperty("java.home"),
                "lib/security/jssecacerts");
        }

        // Use the defacto standard cacerts file
        if (!jsseTrustFile.exists()) {
            jsseTrustFile = new File(System.getProperty("java.home"),
                "lib/security/cacerts");
        }

        // Search order is the configured file, then jssecacerts, then cacerts; if none exists this
        // throws instead of returning an empty store.
        if (!jsseTrustFile.exists()) {
            throw new FileNotFoundException("Unable to find default truststore");
        }

        return new CoreKeyStore(this, jsseTrustFile,
            password,  null);
    }

    public ICoreExemptionStore getExemptionStore() throws Exception {
        // Returns null rather than throwing, so callers must handle a missing exemption store.
        return null;
    }

    public ICoreProviderInfo getProviderInfo() throws Exception {
        throw new UnsupportedOperationException("not supported by the applet");
    }

    public boolean isSecure() {
        throw new UnsupportedOperationException("not supported by the applet");
    }
}
