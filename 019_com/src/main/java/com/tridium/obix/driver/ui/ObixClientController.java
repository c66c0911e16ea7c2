package com.tridium.obix.driver.ui;

import javax.baja.driver.ui.device.DeviceController;

/**
 * ObixClientController adds custom command processing for the ObixClientManager.
 *
 */
public class ObixClientController extends DeviceController
{

  public ObixClientController(BObixClientManager m)
  {
    // Command handling is inherited from DeviceController without changes.
    super(m);
  }
}
