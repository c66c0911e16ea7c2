/*
 * Toggle command that sets whether alarm pop-up dialogs stay on top. It saves the choice in the
 * tool's options, applies it to the shared dialog if one exists, and then re-shows the dialog with
 * current counts.
 */
package com.tridium.alarm.ui.portal;

import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;

/**
 * Set pop-up alarm dialogs to be always on top
 */
class BAlarmPortalClosure4 extends ToggleCommand
{
  BAlarmPortalClosure4(BAlarmPortal portal, 
                 BWidget parent, 
                 BModule module, 
                 String key)
  {
    super(parent, module, key);
    this.portal = portal;
  }
  
  public CommandArtifact doInvoke() {
    portal.tool.options.setAlarmPopupAlwaysOnTop(isSelected());

    // The dialog is a static field of BAlarmPortalTool and is null until one has been created, so
    // it is only updated when present.
    if (BAlarmPortalTool.alarmDialog != null) {
      BAlarmPortalTool.alarmDialog.setAlwaysOnTop(isSelected());
    }
    
    // Passes null instead of the most recent record, unlike the enable toggle.
    portal.tool.showAlarmDialog(portal.console.getAckedAlarmCount(),
                                portal.console.getUnackedAlarmCount(),
                                portal.console.sourcesInAlarm(), null);
    
    return null;
  } 

  private final BAlarmPortal portal;
}
