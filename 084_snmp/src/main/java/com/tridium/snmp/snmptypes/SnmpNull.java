/*
 * An SNMP null variable; encoding writes tag 5 followed by a zero length byte.
 */
package com.tridium.snmp.snmptypes;

/**
 * An SNMPNull value type
 */
public class SnmpNull extends SnmpVar
{
  public void encode(ASNOutput out)
  {
    out.addNull();
  }

  public String toTagString()
  {
    return "NULL OBJ ";
  }
  
  public String toStringValue()
  {
    return "NULL";
  }
}
