package com.tridium.snmp.mib;

/**
 * MibConst holds the constants of the agent's MIB.
 */
public interface MibConst
{
}
