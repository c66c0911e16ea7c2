/*
 * Wraps a raw IP address byte array as an SNMP variable, encoded through ASNOutput.addIpAddress
 * and shown as text through SnmpUtil.byteArrayToString.
 */
package com.tridium.snmp.snmptypes;

import com.tridium.snmp.util.SnmpUtil;

import java.net.InetAddress;

/**
 * An SNMP IpAddress value type
 */
public class SnmpIpAddress extends SnmpVar
{
  public SnmpIpAddress(byte[] address)
  {
    this.address = address;
    valid = true;
    this.type = 64;
  }

  /**
   * Resolves the host through InetAddress, so a name may trigger a lookup. Any exception leaves
   * address null and valid false, which isValid reports.
   */
  public SnmpIpAddress(String host)
  {
    try
    {
      address = InetAddress.getByName(host).getAddress();
    }
    catch(Exception ex)
    {
      valid = false;
    }
  }

  public boolean isValid()
  {
    return valid;
  }

  public void encode(ASNOutput out)
  {
    out.addIpAddress(address);
  }

  public String toTagString()
  {
    return "IP ADDRESS: " + SnmpUtil.byteArrayToString(address);
  }

  public String getIPString()
  {
    return SnmpUtil.byteArrayToString(address);
  }

  public String toStringValue()
  {
    return getIPString();
  }
  
  //################################################################
  //############## Data Members ####################################
  //################################################################
  
  private byte[] address;
  private boolean valid = true;
}
