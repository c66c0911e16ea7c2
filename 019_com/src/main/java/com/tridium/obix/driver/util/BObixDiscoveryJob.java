/*
 * A Niagara job that discovers items on an oBIX network and collects what it finds as child slots.
 * Calling discover() does not run the work directly: post() sends the discover action to the
 * owning network's queue as an Invocation, and subclasses carry out the search in doDiscover,
 * reporting each hit through addResult. doRun clears the cancel flag before each run, and doCancel
 * sets it; long searches should check isCanceled.
 */
package com.tridium.obix.driver.util;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.SlotPath;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

public abstract class BObixDiscoveryJob
  extends BJob
{

  public BObixDiscoveryJob()
  {
    initFields();
  }

  /**
   * Keeps the network so post() can hand discover invocations to its queue.
   */
  public BObixDiscoveryJob(BObixNetwork network)
  {
    initFields();
    this.network = network;
  }

  public void discover()
  {
    invoke(discover, null, null);
  }
  public static final Action discover = newAction(16, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE;

////////////////////////////////////////////////////////////////
// Discovery
////////////////////////////////////////////////////////////////

  public void addResult(String targetUri, BValue in)
  {

    String handle = SlotPath.escape(targetUri);

    // A slot name ending in '?' asks the framework for a unique name, so two results with the same
    // URI get separate slots rather than colliding.
    add(handle+'?', in, 2);
  }

  public abstract void doDiscover();

////////////////////////////////////////////////////////////////
// BJob
////////////////////////////////////////////////////////////////

  public void doCancel(Context cx)
  {
    // Only sets a flag; the running discovery must poll isCanceled to actually stop.
    canceled = true;
  }

  public void doRun(Context cx)
  {
    // Cleared before each run so a cancel from an earlier run does not stop this one.
    canceled = false;
    discover();
  }

  public void startJob()
  {
    setJobState(BJobState.running);
    setStartTime(Clock.time());
    setProgress(-1);
    resetLog();
  }

  ////////////////////////////////////////////////////////////////
//  Invocation
////////////////////////////////////////////////////////////////

public BObixNetwork getNetwork()
{
  return network;
}

public boolean isCanceled() { return canceled; }

public IFuture post(Action action, BValue arg, Context cx)
{
  if (action == discover)
    {
      // Queued on the network instead of the default action path, and null is returned because no
      // future is kept for the caller.
      network.enqueue(new Invocation(this, discover, arg, cx));
      return null;
    }
    else
    {
      return super.post(action, arg, cx);
    }
}
  //////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////
  private boolean canceled;
  private BObixNetwork network;

  private void initFields()
  {
    this.canceled = false;
  }

  /**
   * Forms an array class name so forName resolves it, then returns its component type; a missing
   * class becomes NoClassDefFoundError.
   */
  static Class loadClass(String s, boolean primitive)
  {
    try
    {
      Class c = Class.forName(s);
      if (primitive) return c;
      return c.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String err = e.getMessage();
      throw new NoClassDefFoundError(err);
    }
  }

  static Class typeClass;

  static
  {
    Class c = typeClass;
    if (c == null)
    {
      c = loadClass("[Lcom.tridium.obix.driver.util.BObixDiscoveryJob;", false);
      typeClass = c;
    }
    TYPE = Sys.loadType(c);
  }

}
