package com.tridium.snmp.snmptypes;

/**
 * An SNMP Gauge value type (same as unsigned int)
 */
public class SnmpGauge extends SnmpUnsignedInt
{
  public SnmpGauge(long value)
  {
    // Tag 66 is the same tag addGauge writes on encode.
    super(value, 66);
  }

  public void encode(ASNOutput asn)
  { 
    asn.addGauge(value);
  }

  public String toTagString()
  {
    return "GAUGE: " + value;
  }
  
  public String toStringValue()
  {
    return Long.toString(value);
  }
}
