/*
 * Wraps one outgoing PDU as a Runnable so it can be sent on another thread, either fire-and-forget
 * through the driver's send or as a request awaiting a reply with a timeout and retry count.
 * execute and getResponse synchronize on the same instance: execute stores the reply, sets
 * complete and calls notify, while getResponse waits only while complete is false. Because execute
 * holds the monitor for the whole send, a getResponse call made during a send blocks until that
 * send ends, not just for millisWait.
 */
package com.tridium.snmp.messages;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.snmptypes.SnmpPDU;

public class SnmpRequest implements Runnable
{
    //////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////
    public SnmpRequest()
    {
    }

    public SnmpRequest(BSnmpNetwork snmpNet, SnmpPDU msg, int timeout,
                       int retryCount, boolean responseExpected)
    {
        this.snmpNet = snmpNet;
        this.msg = msg;
        this.timeout = timeout;
        this.retryCount = retryCount;
        this.responseExpected = responseExpected;
    }

    //////////////////////////////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////////////////////////////
    public String toString()
    {
        return new String("SnmpRequest: " + msg);
    }

    public void run()
    {
        execute();
    }

    public synchronized void execute()
    {
        // Cleared first so that a null message or a thrown RuntimeException leaves getResponse
        // returning null.
        response = null;

        try
        {
            if (msg == null)
            {
                snmpNet.getSnmpLog().message("SnmpRequest received null message to send.  Not sending null message.");
                complete = true;
                notify();
                return;
            }

            if (responseExpected == false)
                snmpNet.snmpDriver().send(msg);
            else
                response =
                    snmpNet.snmpDriver().sendRequest(msg, timeout, retryCount);
        }
        catch (RuntimeException x)
        {
            // snmpNet is null when the no-argument constructor was used, so the log call is
            // guarded here.
            if (snmpNet != null)
                snmpNet.getSnmpLog().error("SnmpRequest caught exception in execute(): ", x);

            complete = true;
            notify();
            return;
        }

        complete = true;
        notify();
    }

    /**
     * Returns the reply, or null if none arrived, the send threw, or the wait timed out; a
     * millisWait of 0 waits with no limit, as Object.wait defines.
     */
    public synchronized SnmpPDU getResponse(int millisWait)
    {
        // if this request hasn't finished yet, then wait
        if (!complete)
        {
            try
            {
                wait(millisWait);
            }
            catch (Exception x)
            {
                if (snmpNet != null)
                    snmpNet.getSnmpLog().error("SnmpRequest caught exception in getResponse(): ", x);
            }
        }
        return response;
    }

    //////////////////////////////////////////////////////////////////////////
    // Class Data
    //////////////////////////////////////////////////////////////////////////
    protected SnmpPDU msg;
    protected boolean responseExpected;
    protected SnmpPDU response = null;
    protected boolean complete = false;
    protected BSnmpNetwork snmpNet;
    protected int timeout;
    protected int retryCount;
}
