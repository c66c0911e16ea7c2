/*
 * Runs discovery by starting a schedule discovery job on the device extension being viewed,
 * handing the job to the manager's learn, and registering the manager for that job's component
 * events.
 */
package com.tridium.obix.driver.schedule.ui;

import com.tridium.obix.driver.schedule.BObixScheduleDeviceExt;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.MgrController;

/**
 * ObixScheduleController adds custom command processing for the ObixScheduleManager.
 *
 */
public class ObixScheduleController
  extends MgrController
{
  public ObixScheduleController(BObixScheduleManager m) { super(m); }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////
  public CommandArtifact doDiscover(Context cx) throws Exception
  {
    super.doDiscover(cx);
    BObject currentValue = getManager().getCurrentValue();
    // The viewed component must be a BObixScheduleDeviceExt; any other value makes this cast throw
    // ClassCastException.
    BObixScheduleDeviceExt ext = (BObixScheduleDeviceExt)currentValue;
    getManager().getLearn().setJob(ext.submitScheduleDiscoveryJob());
    // The job must be set on the learn first, because this line reads it back from the learn to
    // subscribe to its events.
    getManager().registerForComponentEvents(getManager().getLearn().getJob());
    return null;
  }
}
