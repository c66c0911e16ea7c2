package com.tridium.lonIp;

/**
 * Holds a reference to its ConfigServer.
 */

final class ConfigServerHandle
{
    /**
     * Holds one ConfigServer. The reference never changes after construction.
     */
    ConfigServerHandle(ConfigServer cs)
    {
        this.configServer=cs;
    }
    final ConfigServer configServer;
}
