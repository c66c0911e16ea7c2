/*
 * Callbacks for USB devices being inserted or removed, registered through BIUsbMonitorService.
 */
package com.tridium.usbmon;

public interface UsbMonitorListener
{
  public void deviceInserted(BUsbDevice device);
  
  public void deviceRemoved(BUsbDevice device);
}
