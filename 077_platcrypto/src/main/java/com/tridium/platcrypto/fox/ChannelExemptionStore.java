package com.tridium.platcrypto.fox;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.io.ICoreExemptionStore;

import java.util.Enumeration;

import javax.baja.sys.BComponent;

/**
 * ChannelExemptionStore is the level 1 interface for the secure fox client utilities.
 */
public class ChannelExemptionStore
    extends ChannelBase
    implements ICoreExemptionStore
{

    ////////////////////////////////////////////////////////////////
    // ICoreExemptionStore
    ////////////////////////////////////////////////////////////////

    /**
     * exemptions is an override level 1 to retrieve all the exemptions.
     *
     * @return Enumeration
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public Enumeration exemptions()
        throws Exception
    {
        // Every method resolves the channel first, so a missing crypto channel fails before any
        // remote call is made.
        checkChannel();
        return channel.exemptionExemptions();
    }

    /**
     * setExemption is an override level 1 to add a new exemption.
     *
     * @param exemption - NHostExemption to add to the exemption store.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public void setExemption(NHostExemption exemption)
        throws Exception
    {
        checkChannel();
        // This change is remote only; save() must be called separately to write it out.
        channel.exemptionSetExemption(exemption);
    }

    /**
     * deleteExemption is an override level 1 to remove an exemption.
     *
     * @param address - String address being exempted by the exemption entry.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public void deleteExemption(String address)
        throws Exception
    {
        checkChannel();
        channel.exemptionDeleteExemption(address);
    }

    /**
     * getExemption is an override level 1 to get an existing exemption.
     *
     * @param address - String address being exempted by the exemption entry.
     * @return NHostExemption exempted host of the exemption from the exemption store.
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public NHostExemption getExemption(String address)
        throws Exception
    {
        checkChannel();
        return channel.exemptionGetExemption(address);
    }

    /**
     * getLastModified is an override level 1 to retrieve date modified.
     *
     * @return long always 0, since this value cannot be determined remotely.
     * @throws Exception if the crypto fox channel is unavailable.
     */
    public long getLastModified()
        throws Exception
    {
        // The channel is still checked so that a missing channel fails here as it does in every
        // other method.
        checkChannel();
        // Zero means the modification time is unknown, not that the store is unmodified.
        return 0;
    }

    /**
     * load is an override level 1 to refresh the exemption store.
     *
     * @throws Exception if the crypto fox channel is unavailable.
     */
    public void load()
        throws Exception
    {
        // Only checks the channel; entries are always read remotely, so nothing is cached to
        // reload.
        checkChannel();
    }

    /**
     * save is an override level 1 to save the exemption store.
     *
     * @throws Exception if the crypto fox channel is unavailable or the call fails.
     */
    public void save()
        throws Exception
    {
        checkChannel();
        // Writes the remote exemption store, including any earlier setExemption or deleteExemption
        // calls.
        channel.exemptionSave();
    }

    ////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////

    /**
     * Constructor of ChannelExemptionStore.
     *
     * @param parent - BComponent parent of all the fox utility classes.
     */
    public ChannelExemptionStore(BComponent parent)
    {
        super(parent);
    }
}
