/*
 * Plain command that hands off to the portal's addConsoleRecipient when invoked. It keeps only the
 * portal reference and returns no artifact.
 */
package com.tridium.alarm.ui.portal;

import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/** 
 * Add destination Console to Recipient
 */
class BAlarmPortalClosure6 extends Command
{
  BAlarmPortalClosure6(BAlarmPortal portal, BWidget parent, BModule module, String key)
  {
    super(parent, module, key);
    this.portal = portal;
  }

  public CommandArtifact doInvoke() {
    portal.addConsoleRecipient();
    return null;
  }

  private final BAlarmPortal portal;
}
