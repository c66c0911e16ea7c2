package com.tridium.snmp.snmptypes;

/**
 * SnmpConst holds the constants of the SNMP encoding.
 */
public interface SnmpConst
{
}
