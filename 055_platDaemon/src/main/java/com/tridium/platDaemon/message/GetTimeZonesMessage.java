package com.tridium.platDaemon.message;

import com.tridium.platform.daemon.message.XmlResponseMessage;

/**
 * GetTimeZonesMessage requests a remote daemon return a list
 * of the time zones it supports.
 *
 */
public class GetTimeZonesMessage
    extends XmlResponseMessage
{
    private GetTimeZonesMessage() {}

    public String getMessageString()
    {
        // The query flag asks the daemon to include its list of time zones in the reply.
        return "time?sendTimeZones=true";
    }

    public static GetTimeZonesMessage getInstance()
    {
        // Shared instance, created eagerly when the class loads.
        return INSTANCE;
    }

    private static GetTimeZonesMessage INSTANCE = new GetTimeZonesMessage();
}
