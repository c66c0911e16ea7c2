package com.tridium.snmp.snmptypes;

import com.tridium.snmp.util.SnmpUtil;

/**
 * An Opaque value type that is treated as a non-interpreted
 * set of ASN bytes that gets identified by the receiving END.
 */
public class SnmpOpaque extends SnmpVar implements SnmpConst
{
  //################################################################
  //############## Initialization methods ##########################
  //################################################################
  
  public SnmpOpaque(byte[] data)
  {
    this.type = 68;
    // The array is kept as given, not copied.
    this.data = data;
  }  
  //################################################################
  //############## Implementation methods ##########################
  //################################################################

  public String toTagString()
  {
    return "OPAQUE: " + toString();
  }

  public void encode(ASNOutput out)
  {
    out.addOctetString(data);
  }

  public String toString()
  {
    // Null and empty data both print as an empty string and are never passed to SnmpUtil.
    if (data == null || data.length == 0)
      return "";
    else
      return SnmpUtil.toString(data);
  }
  
  public String toStringValue()
  {
    // Same text as toString, without the OPAQUE prefix that toTagString adds.
    return toString();
  }
  
  //################################################################
  //############## Data Members ####################################
  //################################################################
  
  private byte[] data;
}
