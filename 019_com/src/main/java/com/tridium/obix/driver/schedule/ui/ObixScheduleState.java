/*
 * Saves and restores the schedule learn's discovery job and roots as the user leaves and returns
 * to the manager. A restore is applied only when the viewed component's client ord, read through
 * its "getClient" action, equals the one saved.
 */
package com.tridium.obix.driver.schedule.ui;

import com.tridium.obix.driver.schedule.BObixScheduleDiscoveryJob;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrState;

/**
 * Needs custom state to save off the discovered schedules
 */
public class ObixScheduleState
  extends MgrState
{
  BOrd client;
  Object[] roots;
  BObixScheduleDiscoveryJob job;
  protected void saveForType(BAbstractManager manager)
  {
    super.saveForType(manager);
    ObixScheduleLearn learn = asLearn(manager.getLearn());
    // The client ord is saved next to the roots so a later restore can tell whether the same
    // client is being viewed.
    client = client(manager.getCurrentValue().asComponent());
    roots = learn.getRoots();
    job = learn.obixJob;
  }
  protected void restoreForType(BAbstractManager manager)
  {
    super.restoreForType(manager);
    BOrd ord = client(manager.getCurrentValue().asComponent());
    // Nothing is restored when no client ord was saved or when the ords differ, so results from
    // one client never appear under another.
    if (client != null && client.equals(ord))
    {
      ObixScheduleLearn learn = asLearn(manager.getLearn());

      learn.obixJob = job;
      // The job is restored before the roots, so that expanding a restored root can read children
      // through it.
      learn.updateRoots(roots);
    }
  }
  private final BOrd client(BComponent c)
  {
    // look up the client ord through the "getClient" action, if present
    Slot slot = c.getSlot("getClient");
    // Components with no "getClient" slot give a null ord, and restoreForType then skips
    // restoring.
    if (slot == null)
      return null;
    else
      return (BOrd)c.invoke((Action)slot, null);
  }
  private final ObixScheduleLearn asLearn(Object learn) { return (ObixScheduleLearn)learn;}
}
