/*
 * Keeps the learn's roots across navigation by saving and restoring them with the device state for
 * each ord.
 */
package com.tridium.obix.driver.ui;

import javax.baja.driver.ui.device.DeviceState;
import javax.baja.workbench.mgr.BAbstractManager;

public final class ObixClientState
  extends DeviceState
{
  Object[] roots;

  protected final void saveForOrd(BAbstractManager mgr)
  {
    super.saveForOrd(mgr);
    // Roots are saved only when a learn exists.
    if (mgr.getLearn() != null)
      roots = mgr.getLearn().getRoots();
  }
  protected final void restoreForOrd(BAbstractManager mgr)
  {
    super.restoreForOrd(mgr);
    if (roots != null)
    {
      // Roots are non-null only when saveForOrd found a learn, and this line then assumes that a
      // learn exists on restore as well.
      mgr.getLearn().updateRoots(roots);
    }
  }
}
