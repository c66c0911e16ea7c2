/*
 * Provides one shared request object whose message string is the fixed path stopdaemon. It also
 * supplies its own fixed connection flags value.
 */
package com.tridium.platDaemon.message;

import com.tridium.platform.daemon.message.XmlResponseMessage;

/**
 * StopNiagaraMessage asks the daemon to stop.
 */
public class StopNiagaraMessage
    extends XmlResponseMessage
{
    private StopNiagaraMessage() {}

    public String getMessageString()
    {
        return "stopdaemon";
    }

    public static StopNiagaraMessage getInstance()
    {
        // The object is built on the first call and reused on every later call.
        if (instance == null)
            instance = new StopNiagaraMessage();
        return instance;
    }

    private static StopNiagaraMessage instance = null;

    public int getConnectionFlags()
    {
        return 4;
    }
}
