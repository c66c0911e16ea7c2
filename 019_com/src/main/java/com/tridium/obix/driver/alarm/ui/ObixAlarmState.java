/*
 * Keeps the discovery table's roots and job across manager reloads. saveForType records them with
 * the current value's client ord; restoreForType puts them back into the learn only when the ord
 * matches.
 */
package com.tridium.obix.driver.alarm.ui;

import com.tridium.obix.driver.alarm.BObixAlarmDiscoveryJob;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrState;

public final class ObixAlarmState
  extends MgrState
{
  protected final void saveForType(BAbstractManager manager)
  {
    super.saveForType(manager);
    ObixAlarmLearn learn = x(manager.getLearn());
    client = client(manager.getCurrentValue().asComponent());
    roots = learn.getRoots();
    job = learn.obixJob;
  }

  protected final void restoreForType(BAbstractManager manager)
  {
    super.restoreForType(manager);
    BOrd ord = client(manager.getCurrentValue().asComponent());
    // A null saved ord, or a different client, leaves the learn untouched.
    if (client != null && client.equals(ord))
    {
      ObixAlarmLearn learn = x(manager.getLearn());
      learn.obixJob = this.job;
      learn.updateRoots(roots);
    }
  }

  private final BOrd client(BComponent comp)
  {
    // A component with no getClient action gives null, so nothing is restored for it.
    Slot s = comp.getSlot("getClient");
    return s == null ? null : (BOrd) comp.invoke(((Action) s), null);
  }

  private final ObixAlarmLearn x(Object o)
  {
    return (ObixAlarmLearn) o;
  }

  BOrd client;
  Object[] roots;
  BObixAlarmDiscoveryJob job;

}
