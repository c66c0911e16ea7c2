package com.tridium.platDaemon.message;

import com.tridium.platform.daemon.message.DaemonMessage;

/**
 * GetLogLevelsMessage sends a daemon message to retrieve the
 * current log levels.
 *
 */
public class GetLogLevelsMessage
    extends DaemonMessage
{
    private GetLogLevelsMessage()
    {
    }

    public String getMessageString()
    {
        // Daemon path that reads the log filter levels.
        return "logfilter/get";
    }

    public static GetLogLevelsMessage getInstance()
    {
        // All callers share one stateless instance, created when the class loads.
        return INSTANCE;
    }

    private static GetLogLevelsMessage INSTANCE = new GetLogLevelsMessage();

}
