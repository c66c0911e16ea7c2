/*
 * Command bound to the monitor controller; invoking it delegates to the controller's
 * editConsoleRecipient and returns no artifact.
 */
package com.tridium.alarm.ui.portal;

import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/** 
 * Edit a Console Recipient
 */
class BAlarmPortalMonitorControllerClosure3 extends Command
{
  BAlarmPortalMonitorControllerClosure3(BAlarmPortal.MonitorController controller, BWidget parent, BModule module, String key)
  {
    super(parent, module, key);
    this.controller = controller; 
   }

  public CommandArtifact doInvoke() {
    controller.editConsoleRecipient();
    return null;
  }
  
 private final BAlarmPortal.MonitorController controller;
}
