package com.tridium.snmp.snmptypes;

/**
 * ASNException is thrown when bytes cannot be decoded as the ASN.1 (BER) value expected.
 */
public class ASNException
  extends Exception
{
  public ASNException()
  {
  }

  public ASNException(String msg)
  {
    super(msg);
  }
}
