package com.tridium.obix.driver.alarm.ui;

import com.tridium.obix.driver.alarm.BObixAlarmDeviceExt;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.MgrController;

/**
 * ObixAlarmController adds some extra logic for doDiscover.
 *
 */
public class ObixAlarmController
  extends MgrController
{
  /**
   * Overriden to submit an alarm discovery job.
   */
  public final CommandArtifact doDiscover(Context cx)
    throws Exception
  {
    // The base discover runs first; its result is then replaced by the alarm discovery job.
    super.doDiscover(cx);

    BObject value = getManager().getCurrentValue();
    BObixAlarmDeviceExt dev = (BObixAlarmDeviceExt) value;
    getManager().getLearn().setJob(dev.submitAlarmDiscoveryJob());
    // have the manager register for events from the learn's job
    getManager().registerForComponentEvents(getManager().getLearn().getJob());
    // Returns no undo artifact, so discovery cannot be undone.
    return null;
  }

  /**
   * Create an ObixAlarmController.
   */
  public ObixAlarmController(BObixAlarmManager am)
  {
    super(am);
  }
}
