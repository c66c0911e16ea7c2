package com.tridium.usbmon;

import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Service through which listeners register for USB device insertion and removal notices;
 * implementations deliver events to each registered listener.
 */
public interface BIUsbMonitorService
  extends BIService
{

  /**
   * Registers a USB Monitor Listener
   * @param listener {UsbMonitorListener} implemented listener.
   */
  public void addListener(UsbMonitorListener listener);
  
  /**
   * Removes a USB Monitor Listener
   * @param listener {UsbMonitorListener} implemented listener.
   */
  public void removeListener(UsbMonitorListener listener);

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIUsbMonitorService.class);
}
