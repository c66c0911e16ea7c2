package com.tridium.platcrypto.fox;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreProviderInfo;

import javax.baja.sys.BComponent;

/**
 * ChannelCryptoManager is the most basic level of the secure fox client utilities.
 */
public class ChannelCryptoManager
    extends ChannelBase
    implements ICoreCryptoManager
{

    ////////////////////////////////////////////////////////////////
    // ICoreCryptoManager
    ////////////////////////////////////////////////////////////////

    /**
     * getKeyStore is an override level 1 to retrieve the keystore.
     *
     * @return ICoreKeyStore
     * @throws Exception no exceptions in this version of method.
     */
    public ICoreKeyStore getKeyStore()
        throws Exception
    {
        // Each call builds a new store object over the same parent; false selects the keystore
        // side of the channel calls.
        return new ChannelKeyStore(parent, false);
    }

    /**
     * getTrustStore is an override level 1 to retrieve the truststore.
     *
     * @return ICoreKeyStore
     * @throws Exception no exceptions in this version of method.
     */
    public ICoreKeyStore getTrustStore()
        throws Exception
    {
        // true makes every channel call on the returned store act on the truststore instead of the
        // keystore.
        return new ChannelKeyStore(parent, true);
    }

    /**
     * getExemptionStore is an override level 1 to retrieve the exemptionstore.
     *
     * @return ICoreExemptionStore
     * @throws Exception no exceptions in this version of method.
     */
    public ICoreExemptionStore getExemptionStore()
        throws Exception
    {
        // A new wrapper is built on each call; it holds no state beyond the parent.
        return new ChannelExemptionStore(parent);
    }

    /**
     * getProviderInfo is an override level 1 to retrieve the provider info.
     *
     * @return ICoreProviderInfo
     * @throws Exception no exceptions in this version of method.
     */
    public ICoreProviderInfo getProviderInfo()
        throws Exception
    {
        // As with the stores, nothing is cached here, and the channel is only resolved when a
        // method on the result is called.
        return new ChannelProviderInfo(parent);
    }

    ////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////

    /**
     * Constructor of the ChannelCryptoManager.
     *
     * @param parent - BComponent parent of the Fox Crypto Utilities
     */
    public ChannelCryptoManager(BComponent parent)
    {
        // The base class keeps its parent private, so the same reference is also held here for the
        // factory methods.
        super(parent);
        this.parent = parent;
    }

    /**
     * Always the same object as the parent passed to the base constructor.
     */
    private BComponent parent;
}
