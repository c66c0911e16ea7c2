package com.tridium.snmp.snmptypes;

import javax.baja.sys.BAbsTime;

/**
 * Encoder/decoder for SnmpTimeticks.
 *
 */
public class SnmpTimeticks extends SnmpVar
{
  /////////////////////////////////////////////////////////////////
  // Class SnmpTimeticksConstructors
  /////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public SnmpTimeticks(long v)
  {
    type = 67; // time ticks
    value = v;
  }

  /////////////////////////////////////////////////////////////////
  // Class SnmpTimeticks public methods
  /////////////////////////////////////////////////////////////////

  /**
   * Encode value.
   *
   */
  public void encode(ASNOutput asn)
  {
    asn.addTimeticks(value);
  }

  /**
   * Return long timeticks value
   *
   */
  public long longValue()
  {
    return value;
  }

  /**
   * Return string containing tag and value.
   *
   */
  public String toTagString()
  {
    // value is in hundredths of a second. It is multiplied by 10 to give the milliseconds BAbsTime
    // expects.
    return "TIMETICKS: " + value + "(" + BAbsTime.make(value * 10) + ")";
  }

  /**
   * Return the value of this encoder
   *
   */
  public String toStringValue()
  {
    return Long.toString(value);
  }

  /////////////////////////////////////////////////////////////////
  // Class SnmpTimeticks fields
  /////////////////////////////////////////////////////////////////

  private long value;
}
