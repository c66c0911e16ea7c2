package com.tridium.nrio.points;

import com.tridium.basicdriver.util.BIBasicPollable;
import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.messages.NrioMessageConst;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNrio16ProxyExt
    extends BProxyExt
    implements BIBasicPollable, NrioMessageConst
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

    /*-
       properties
       {
           conversion
           {
               flags  = 0
               facets = { fieldEditor = "nrio:NrioProxyConversionFE" }
           }
           pollFrequency
           {
               flags = 0
           }
           instance : int
       }
   */

    /**
     * Slot for the {@code conversion} property.
     */
    public static final Property conversion = newProperty(0, BDefaultProxyConversion.DEFAULT, BFacets.make("fieldEditor", "nrio:NrioProxyConversionFE"));

    /**
     * Slot for the {@code pollFrequency} property.
     * @see #getPollFrequency
     * @see #setPollFrequency
     */
    public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);

    /**
     * Get the {@code pollFrequency} property.
     * @see #pollFrequency
     */
    public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }

    /**
     * Set the {@code pollFrequency} property.
     * @see #pollFrequency
     */
    public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

    /**
     * Slot for the {@code instance} property.
     * @see #getInstance
     * @see #setInstance
     */
    public static final Property instance = newProperty(0, 0, null);

    /**
     * Get the {@code instance} property.
     * @see #instance
     */
    public int getInstance() { return getInt(instance); }

    /**
     * Set the {@code instance} property.
     * @see #instance
     */
    public void setInstance(int v) { setInt(instance, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNrio16ProxyExt.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    private boolean configFault = true;
    public static final byte[] ACTIVE_DATA = new byte[]{ (byte)'\u0001'};
    public static final byte[] INACTIVE_DATA = new byte[]{ (byte)'\u0000'};

////////////////////////////////////////////////////////////////
// Overridden methods
////////////////////////////////////////////////////////////////

    public void started()
        throws Exception
    {
        super.started();
        if (isRunning())
        {
            BControlPoint conflictingPoint = device().checkForProxyExtConflicts(getParentPoint());
            if (conflictingPoint != null)
            {
                setEnabled(false);
                readFail(getLexicon().getText("readFail.pointInstanceConflict") + ' ' + conflictingPoint.getName());
            }
            BNrioNetwork network = (BNrioNetwork) getNetwork();
            if (getEnabled())
            {
                network.getPollScheduler().subscribe(this);
            }
        }
    }

    public void stopped()
        throws Exception
    {
        if (isRunning())
        {
            BNrioNetwork network = (BNrioNetwork) getNetwork();
            network.getPollScheduler().unsubscribe(this);
        }
        super.stopped();
    }

    public boolean requiresPointSubscription()
    {
        return false;
    }

    public Type getDeviceExtType()
    {
        return BNrio16Points.TYPE;
    }

    public BReadWriteMode getMode()
    {
        return (getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite : BReadWriteMode.readonly);
    }

    public void readSubscribed(Context cx)
        throws Exception
    {
        // nothing to do
    }

    public void readUnsubscribed(Context cx)
        throws Exception
    {
        // nothing to do
    }

    public void configFail(String msg)
    {
        configFault = true;
        readFail(msg);
    }

    public void configOk()
    {
        configFault = false;
        readReset();
    }

////////////////////////////////////////////////////////////////
// Utility methods
////////////////////////////////////////////////////////////////

    private final BNrio16Module device()
    {
        return (BNrio16Module) getDevice();
    }

    private final BNrioNetwork network()
    {
        return (BNrioNetwork) getDevice().getNetwork();
    }

    public boolean isBoolean()
    {
        return getParentPoint().getOutStatusValue() instanceof BStatusBoolean;
    }

    public boolean isEnum()
    {
        return getParentPoint().getOutStatusValue() instanceof BStatusEnum;
    }
}
