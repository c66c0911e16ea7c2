/*
 * Saves and restores the oBIX point manager's learn state for each type. On save it records the
 * learn pane's roots, its discovery job and the client ord of the current component. On restore it
 * puts back the job and roots only when the current component reports an equal client ord.
 */
package com.tridium.obix.driver.point.ui;

import com.tridium.obix.driver.point.BObixPointDiscoveryJob;

import javax.baja.driver.ui.point.PointState;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * Remember the current state of the manager for types and restore if
 * client Ord is the same.
 */

public class ObixPointState
  extends PointState
{
  protected void saveForType(BAbstractManager manager)
  {
    super.saveForType(manager);
    ObixPointLearn m = x(manager.getLearn());
    BComponent kit = manager.getCurrentValue().asComponent();
    roots = m.getRoots();
    client = client(kit);

    // save the obix job
    job = m.obixJob;
  }

  protected void restoreForType(BAbstractManager manager)
  {
    super.restoreForType(manager);
    BComponent kit = manager.getCurrentValue().asComponent() ;
    BOrd client = client(kit);
    if( this.client != null && this.client.equals(client) )
    {
      ObixPointLearn m = x(manager.getLearn());
      // restore the saved job and roots
      m.obixJob = job;
      m.updateRoots(roots);
    }
  }

  private final BOrd client(BComponent comp)
  {
    // A component without a 'getClient' action gives null. A saved null client means nothing is
    // restored.
    Slot s = comp.getSlot("getClient");
    if( s == null ) return null;
    return (BOrd)comp.invoke((Action)s, null);
  }

  private final ObixPointLearn x(MgrLearn target)
  {
    return (ObixPointLearn) target;
  }

  BOrd client;
  Object[] roots;
  BObixPointDiscoveryJob job;
}
