/*
 * Lets one thread block in stop until another thread runs this object, since execute only sets
 * complete and calls notify under the same monitor that stop waits on.
 */
package com.tridium.snmp.messages;

public class SnmpStopRequest implements Runnable
{
    //////////////////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////////////////
    private boolean complete = false;
    public SnmpStopRequest()
    {
    }

    //////////////////////////////////////////////////////////////////////////
    // Runnable implementation
    //////////////////////////////////////////////////////////////////////////
    public void run()
    {
        execute();
    }

    //////////////////////////////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////////////////////////////
    public synchronized void execute()
    {
        complete = true;
        notify();
    }

    /**
     * Waits with no timeout until execute has run, and returns at once if it already has; an
     * interruption is printed and stop returns without waiting further.
     */
    public synchronized void stop()
    {
        if (!complete)
        {
            try
            {
                wait();
            }
            catch (Exception x)
            {
                System.out.println("ERROR: In SnmpStopRequest.stop() - ");
                x.printStackTrace();
            }
        }
    }
}
