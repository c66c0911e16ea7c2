/*
 * Command that disconnects the portal from the console in the selected monitor row. It rebuilds
 * the recipient key from the row's host ord, fox or foxs scheme, port and console ord. It then
 * disconnects that recipient's fox session, if it has one, and stamps column 5 of the row with the
 * current time.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.fox.sys.BFoxSession;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/** 
 * Disconnect from a host
 */
class BAlarmPortalMonitorControllerClosure2 extends Command
{
  BAlarmPortalMonitorControllerClosure2(BAlarmPortal.MonitorController controller, BWidget parent, BModule module, String key)
  {
    super(parent, module, key);
    this.controller = controller;
  }

  //---------------------------------------------------------------------------
  // Slot Invocation
  //---------------------------------------------------------------------------

  public CommandArtifact doInvoke() { 
    
    try {
      int selRow = controller.getTable().getSelection().getRow();
      BConsoleRecord entry = ((BAlarmPortal.MonitorModel)controller.getTable().getModel()).getConsoleEntry(selRow);
      BConsoleRecipient r;
      if (entry.getUseFoxs())
      {
        // The key string must match the form used for entries in the tool's recipients map. If the
        // lookup finds nothing, or the recipient has no session, the disconnect is skipped but the
        // row time is still updated.
        r = (BConsoleRecipient)controller.portal.tool.recipients.get(entry.getHostOrd() + "|foxs:" + entry.getPort() +"|station:|"+entry.getConsoleOrd());
      }
      else
      {
        r = (BConsoleRecipient)controller.portal.tool.recipients.get(entry.getHostOrd() + "|fox:" + entry.getPort() +"|station:|"+entry.getConsoleOrd());
      }
      if (r != null && r.getSession()!=null) {
        BFoxSession fs = (BFoxSession)r.getSession();
        fs.disconnect();
      }
      ((BAlarmPortal.MonitorModel)controller.getTable().getModel()).set(selRow, 5, BAbsTime.now());
    }
    catch (Exception ex) {
      // Any failure, including one from reading the selection, is only logged, so the user sees no
      // error dialog.
      BAlarmPortal.log.error("Cannot disconnect: " + ex);
    }
    return null; 
  }
  
  private final BAlarmPortal.MonitorController controller;
}
