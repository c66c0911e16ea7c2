/*
 * Checked exception for USB monitor failures, built with or without a message.
 */
package com.tridium.usbmon;

public class UsbmonException
  extends Exception
{
  public UsbmonException()
  {
    super();
  }
  public UsbmonException(String msg)
  {
    super(msg);
  }
}
