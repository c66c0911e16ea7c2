package com.tridium.nrio.points;

import com.tridium.basicdriver.util.BIBasicPollable;
import com.tridium.nrio.BIWritable;
import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrioDevice;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.messages.NrioMessageConst;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNrio16WriteProxyExt
    extends BNrio16ProxyExt
    implements BIBasicPollable, BIWritable, NrioMessageConst
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNrio16WriteProxyExt.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    private int undoInstance = -1;

    public static final byte[] ACTIVE_DATA = new byte[]{ (byte)'\u0001'};
    public static final byte[] INACTIVE_DATA = new byte[]{ (byte)'\u0000'};

////////////////////////////////////////////////////////////////
// Overriden methods
////////////////////////////////////////////////////////////////

    public void started()
        throws Exception
    {
        super.started();
        if (isRunning())
        {
            BNrioNetwork network = (BNrioNetwork) getNetwork();
            undoInstance  = getInstance();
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

    public void changed(Property p, Context cx)
    {
        super.changed(p, cx);
        if (isRunning() && cx!=Context.decoding)
        {
            if (p.equals(instance))
            {
                BControlPoint conflictingPoint = device().checkForProxyExtConflicts(getParentPoint());
                if (conflictingPoint != null)
                {
                    readFail(getLexicon().getText("readFail.pointInstanceConflict") + ' ' + conflictingPoint.getName());
                    setInstance(undoInstance);
                }
                else
                {
                    undoInstance = getInstance();
                }
                device().updateProxyValues();
            }
            else if (p.equals(enabled) && getEnabled())
            {
                BControlPoint conflictingPoint = device().checkForProxyExtConflicts(getParentPoint());
                if (conflictingPoint != null)
                {
                    readFail(getLexicon().getText("readFail.pointInstanceConflict") + ' ' + conflictingPoint.getName());
                    setEnabled(false);
                }
                else
                    readOk(getReadValue());

                device().updateProxyValues();
            }
        }
    }

    public void poll()
    {
        BNrioNetwork network = network();
        if (network.getLog().isTraceOn())
        {
            network.getLog().trace(this + ".poll()");
        }
        read();
        if (!getStatus().isStale())
        {
            network.getPollScheduler().unsubscribe(this);
        }
    }

    private final void read()
    {
        if (getParentPoint().isWritablePoint())
            readOk(getWriteValue());
        else
            device().updateProxyValues();
    }

    public boolean write(Context cx)
        throws Exception
    {
        BStatusValue value = getWriteValue();
        if (value.getStatus().isNull())
        {
            writeOk(value);
            return false;
        }

        BNrioNetwork network = network();
        readOk(value);
        if (network.isDownLoadInProcess())
        {
            writeOk(value);
            return false;
        }

        writeData(getWriteValue());

        return false;
    }

    public void writeData(BStatusValue value)
    {
        int value_code = 1;
        BNrioNetwork network = (BNrioNetwork)getNetwork();
        if (network == null)
        {
            return;
        }
        if(!(device() instanceof BNrio16Module))
        {
            return;
        }
        if(isBoolean())
        {
            value_code = ((BNrio16Module)device()).setDoValue(((BStatusBoolean)value).getValue(), getInstance());
        }
        else
        {
            network.getLog().message("**** subclass should override writeData *******");
        }

        if (value_code==0)
            writeOk(value);
    }

    public String toString(Context cx)
    {
        return super.toString(cx);
    }

////////////////////////////////////////////////////////////////
// Utility methods
////////////////////////////////////////////////////////////////

    protected BNrioDevice device()
    {
        return (BNrioDevice) getDevice();
    }

    protected BNrioNetwork network()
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
