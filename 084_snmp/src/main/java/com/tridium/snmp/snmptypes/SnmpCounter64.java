package com.tridium.snmp.snmptypes;

/**
 * An SMNP Counter64 value type (same as unsigned long)
 */
public class SnmpCounter64 extends SnmpUnsignedInt
{
  public SnmpCounter64(long value)
  {
    super(value, 70);
  }

  public void encode(ASNOutput asn)
  {
    asn.addCounter64(value);
  }

  public String toTagString()
  {
    return "COUNTER64: " + value;
  }

  public String toStringValue()
  {
    // The value is held in a signed long, so values above 2^63-1 print as negative here.
    return Long.toString(value);
  }
}
