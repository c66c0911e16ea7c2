/*
 * Keeps the device manager's learn job across navigation. Saving records the current job and drops
 * every discovery subscription. Restoring puts a job that is still mounted back on the learn view
 * and subscribes to it again.
 */
package com.tridium.nrio.ui;

import javax.baja.driver.ui.device.DeviceState;
import javax.baja.job.BJob;
import javax.baja.workbench.mgr.BAbstractManager;

public class NrioDeviceState
  extends DeviceState
{
  @Override
  protected void restoreForOrd(BAbstractManager manager) {
    super.restoreForOrd(manager);
    // The cast requires the manager to be a BNrioDeviceManager, or a ClassCastException is thrown.
    BNrioDeviceManager nrioDeviceManager = (BNrioDeviceManager)manager;
    // A job that was unmounted in the meantime, or was never set, is left unrestored.
    if ((jobToRemember != null) && jobToRemember.isMounted()) {
      // re-subscribe
      nrioDeviceManager.getLearn().setJob(jobToRemember);
      nrioDeviceManager.discoveryListSubscriber.subscribe(jobToRemember, 2);
    }
  }

  @Override
  protected void saveForOrd(BAbstractManager manager) {
    super.saveForOrd(manager);
    BNrioDeviceManager nrioDeviceManager = (BNrioDeviceManager)manager;
    jobToRemember = nrioDeviceManager.getLearn().getJob();
    nrioDeviceManager.discoveryListSubscriber.unsubscribeAll();
  }

  BJob jobToRemember;

}
