package com.tridium.platcrypto.fox;

import com.tridium.crypto.core.io.ICoreProviderInfo;
import com.tridium.crypto.core.provider.IProvider;
import com.tridium.platcrypto.core.IProviderInfo;

import java.util.Enumeration;

import javax.baja.sys.BComponent;

/**
 * ChannelProviderInfo is the level 1 interface for the secure fox client utilities.
 */
public class ChannelProviderInfo
    extends ChannelBase
    implements IProviderInfo, ICoreProviderInfo
{

    ////////////////////////////////////////////////////////////////
    // ProviderInfo
    ////////////////////////////////////////////////////////////////

    /**
     * providers is an override level 1 to get the list of provider info through fox.
     *
     * @return Enumeration of IProvider objects
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public Enumeration providers()
        throws Exception
    {
        checkChannel();
        // The enumeration comes from the remote station, not from the local JVM's providers.
        return channel.providerProviders();
    }

    /**
     * getProvider is an override level 1 to get a single provider info.
     *
     * @param providerName - Java formatted String provider name
     * @return IProvider the provider matching the given provider name, or null.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public IProvider getProvider(String providerName)
        throws Exception
    {
        checkChannel();
        // The name is passed through as given; a null result means no such provider on the
        // station.
        return channel.providerGetProvider(providerName);
    }

    ////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////

    /**
     * Constructor of provider info channel.
     *
     * @param parent - BComponent parent of this fox client utility.
     */
    public ChannelProviderInfo(BComponent parent)
    {
        // Holds no state of its own; everything goes through the channel.
        super(parent);
    }
}
