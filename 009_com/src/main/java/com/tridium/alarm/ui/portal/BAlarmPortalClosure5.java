/*
 * Toggle command that sets whether alarm pop-up dialogs can be closed. It saves the choice in the
 * tool's options, applies it to any existing dialog, and re-shows the dialog with the console's
 * current counts.
 */
package com.tridium.alarm.ui.portal;

import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;

/**
 * Set pop-up alarm dialogs to be uncloseable
 */
class BAlarmPortalClosure5 extends ToggleCommand
{
  BAlarmPortalClosure5(BAlarmPortal portal, 
                 BWidget parent, 
                 BModule module, 
                 String key)
  {
    super(parent, module, key);
    this.portal = portal;
  }
  
  public CommandArtifact doInvoke() {
    portal.tool.options.setAlarmPopupUncloseable(isSelected());

    // The static dialog may not exist yet, so the setting is applied only when it does; the saved
    // option covers dialogs created later.
    if (BAlarmPortalTool.alarmDialog != null) {
      BAlarmPortalTool.alarmDialog.setUncloseable(isSelected());
    }
    portal.tool.showAlarmDialog(portal.console.getAckedAlarmCount(),
                                          portal.console.getUnackedAlarmCount(),
                                          portal.console.sourcesInAlarm(), null);
    return null;
  }

  private final BAlarmPortal portal;
}
