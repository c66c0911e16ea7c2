package com.tridium.snmp.snmptypes;

/**
 * An SNMP Counter value type (same as unsigned int)
 */
public class SnmpCounter extends SnmpUnsignedInt
{
  public SnmpCounter(long value)
  {
    // Tag 65 is the same tag addCounter writes on encode.
    super(value, 65);
  }

  public void encode(ASNOutput asn)
  {
    asn.addCounter(value);
  }

  public String toTagString()
  {
    return "COUNTER: " + value;
  }

  public String toStringValue()
  {
    return Long.toString(value);
  }
}
