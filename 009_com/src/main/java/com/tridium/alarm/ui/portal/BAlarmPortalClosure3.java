/*
 * Toggle command that turns alarm pop-up dialogs on or off. It saves the choice in the portal
 * tool's options and enables or disables the always-on-top and uncloseable toggles to match. It
 * then shows the dialog with the console's current state, or closes it.
 */
package com.tridium.alarm.ui.portal;

import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;

/**
 * Enable/disable pop-up alarm dialogs
 */
class BAlarmPortalClosure3 extends ToggleCommand
{
  BAlarmPortalClosure3(BAlarmPortal portal, BWidget parent, BModule module, String key)
  {
    super(parent, module, key);
    this.portal = portal;
  }

  public CommandArtifact doInvoke() {
    portal.tool.options.setAlarmPopupEnabled(isSelected());
    portal.alarmPopupAlwaysOnTop.setEnabled(isSelected());
    portal.alarmPopupUncloseable.setEnabled(isSelected());

    // When enabling, the dialog gets the acked and unacked counts, the sources in alarm and the
    // most recent record, so it opens already showing the console's state.
    if (isSelected()) {
      portal.tool.showAlarmDialog(portal.console.getAckedAlarmCount(),
                            portal.console.getUnackedAlarmCount(),
                            portal.console.sourcesInAlarm(),
                            portal.console.getMostRecentRecord());
    }
    else {
      portal.tool.closeAlarmDialog();
    }
    return null;
  }
  
  private final BAlarmPortal portal;
}
