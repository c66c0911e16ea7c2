/*
 * Keeps the learn view's discovery roots and job when the manager leaves a device, and puts them
 * back when it returns to one with the same client, so discovery need not be rerun. The client is
 * identified by the ord that the device's getClient action returns.
 */
package com.tridium.obix.driver.history.ui;

import com.tridium.obix.driver.history.BObixHistoryDiscoveryJob;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrState;

public class ObixHistoryState
  extends MgrState
{
  
////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////
  
  protected void saveForType(BAbstractManager mgr)
  {
    super.saveForType(mgr);
    ObixHistoryLearn learn = x(mgr.getLearn());
    client = client(mgr.getCurrentValue().asComponent());
    roots = learn.getRoots();
    job = learn.obixJob;
      
  }
  
  protected void restoreForType(BAbstractManager mgr)
  {
    super.restoreForType(mgr);
    BOrd curClient = client(mgr.getCurrentValue().asComponent());
    // A null saved client, from a device without a getClient slot, means nothing is restored.
    if (client != null && client.equals(curClient))
    {
      ObixHistoryLearn learn = x(mgr.getLearn());
      learn.obixJob = job;
      
      learn.updateRoots(roots);
    }
  }

////////////////////////////////////////////////////////////////
// Helper
////////////////////////////////////////////////////////////////
  
  private final BOrd client(BComponent device)
  {
    // The slot is looked up by name and invoked as an action with no argument; a missing slot
    // yields null.
    Slot slot = device.getSlot("getClient");
    if (slot == null) return null;
    return (BOrd)device.invoke((Action)slot, null); 
  }
  
  private final ObixHistoryLearn x(Object learn) { return (ObixHistoryLearn) learn; }
  
  BOrd client;
  Object[] roots;
  BObixHistoryDiscoveryJob job;
 
}
