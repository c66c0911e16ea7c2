package com.tridium.snmp;

import javax.baja.sys.BajaRuntimeException;

/**
 * Runtime exception thrown by the SNMP driver.
 */
public class SnmpException 
  extends BajaRuntimeException
{
  /**
   * The text becomes the exception message.
   */
  public SnmpException(String text)
  {
    super(text);
  }
}
