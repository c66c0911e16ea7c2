/*
 * Provides one shared request object whose message string is the fixed path cleardaemonoutput.
 * Callers obtain it through getInstance rather than constructing it.
 */
package com.tridium.platDaemon.message;

import com.tridium.platform.daemon.message.XmlResponseMessage;

/**
 * ClearDaemonOutputMessage asks the daemon to clear its output buffer.
 */
public class ClearDaemonOutputMessage
    extends XmlResponseMessage
{
    private ClearDaemonOutputMessage()
    {
    }

    public String getMessageString()
    {
        return "cleardaemonoutput";
    }

    public static ClearDaemonOutputMessage getInstance()
    {
        // The instance is created on the first call, and the same object is returned on every
        // later call.
        if (instance == null)
            instance = new ClearDaemonOutputMessage();
        return instance;
    }

    private static ClearDaemonOutputMessage instance = null;
}
