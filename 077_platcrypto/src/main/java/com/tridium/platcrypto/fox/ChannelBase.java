package com.tridium.platcrypto.fox;

import com.tridium.fox.sys.BFoxSession;

import java.io.IOException;

import javax.baja.naming.BLocalHost;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.sys.BComponent;

/**
 * ChannelBase is the base class of the secure fox client utilities.
 */
public abstract class ChannelBase
{

    ////////////////////////////////////////////////////////////////
    // Base Interface
    ////////////////////////////////////////////////////////////////

    /**
     * checkChannel is an override level 1 to retrieve the channel.
     *
     * @throws IOException if can't get a channel
     */
    protected void checkChannel()
        throws IOException
    {
        // When no cert manager is active there is no crypto channel to use, so this is reported
        // as an IOException.
        if (!CertManagerFactory.isCertManagerActive()) throw new IOException("cert manager not active");
        // The crypto channel is looked up again on every call rather than cached once, so a
        // reconnected session's channel is picked up.
        channel = (BCryptoChannel)((BFoxSession)parent.getSession()).getConnection().getChannels().get("crypto", BCryptoChannel.TYPE);
        // A session with no crypto channel is reported as an IOException, which every store method
        // passes on to its caller.
        if (channel == null) throw new IOException("crypto fox channel not found");
    }

    /**
     * isSecure determines if the channel is secure or not.
     *
     * @return True - is secure, False - is not secure
     */
    public boolean isSecure()
    {
        // Without an active cert manager nothing counts as secure, even on a foxs session.
        if (!CertManagerFactory.isCertManagerActive()) return false;
        BFoxSession fc = (BFoxSession)(parent.getSession());
        // This also refreshes the shared channel field as a side effect.
        channel = (BCryptoChannel)fc.getConnection().getChannels().get("crypto", BCryptoChannel.TYPE);
        if (channel != null)
        {
            // Secure needs both a crypto channel and either a foxs session or the local host; a
            // channel over plain fox alone returns false.
            if (fc.getUseFoxs()) return true;
            if (fc.getHost() instanceof BLocalHost) return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////
    // Manifesto
    ////////////////////////////////////////////////////////////////

    /**
     * initFields initializes all fields during construction.
     */
    private void initFields()
    {
        // The constructor runs this before storing parent, so parent is null only while
        // construction is under way.
        channel = null;
        parent = null;
    }

    ////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     *
     * @param parent - BComponent parent of the channel.
     */
    public ChannelBase(BComponent parent)
    {
        this.initFields();
        this.parent = parent;
    }

    ////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////

    protected BCryptoChannel channel;
    /**
     * Private, so subclasses keep their own copy of the parent when they need it.
     */
    private BComponent parent;
}
