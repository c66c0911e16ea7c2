package com.tridium.platDaemon.message;

import com.tridium.platDaemon.BDaemonLogLevel;
import com.tridium.platform.daemon.message.DaemonMessage;

/**
 * SetLogLevelMessage asks the daemon to set the level of one of its log filters.
 */
public class SetLogLevelMessage
    extends DaemonMessage
{
    public SetLogLevelMessage(String identifier, BDaemonLogLevel level)
    {
        this.identifier = identifier;
        this.level = level;
    }

    public String getMessageString()
    {
        // The identifier is URL-encoded because it is a query value. The level goes as its
        // ordinal, so "web" at warning sends "logfilter/set?name=web&value=2".
        return "logfilter/set?name=" + urlEncode(identifier) + "&value=" + level.getOrdinal();
    }

    private final String identifier;
    private final BDaemonLogLevel level;
}
