/*
 * Provides a point folder for an oBIX device extension whose actions run on the network's queue
 * instead of the caller's thread. Calling getClient or submitPointDiscoveryJob goes through
 * invoke. Because post is overridden, the matching doGetClient or doSubmitPointDiscoveryJob runs
 * later from the queue. Both walk up the same chain: folder, then device extension, then client,
 * then network. That chain only holds when the folder sits under a BObixPointDeviceExt.
 */
package com.tridium.obix.driver.point;

import javax.baja.driver.point.BPointFolder;
import javax.baja.naming.BOrd;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

public class BObixPointFolder
        extends BPointFolder
{

////////////////////////////////////////////////////////////////
// Property "href"
////////////////////////////////////////////////////////////////

public final static Property href =
        newProperty(0, "", null);

  public String getHref() { return getString(href); }

  public void setHref(String v) { setString(href, v, null); }

////////////////////////////////////////////////////////////////
// Action "getClient"
////////////////////////////////////////////////////////////////

public final static Action getClient = newAction(4, null);

  /**
   * Returns the slot path ord of the client reached through the device extension.
   */
  public BOrd getClient() { return (BOrd)invoke(getClient, null, null); }

////////////////////////////////////////////////////////////////
// Action "submitPointDiscoveryJob"
////////////////////////////////////////////////////////////////

public final static Action submitPointDiscoveryJob = newAction(4, null);

  public BOrd submitPointDiscoveryJob() { return (BOrd)invoke(submitPointDiscoveryJob, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixPointFolder.class);

////////////////////////////////////////////////////////////////
// Invocation
////////////////////////////////////////////////////////////////

  public BOrd doGetClient() { return getObixClient().getSlotPathOrd(); }

////////////////////////////////////////////////////////////////
// Invocation
////////////////////////////////////////////////////////////////

  public BOrd doSubmitPointDiscoveryJob(Context cx)
  {
    // Passes the href slot's value as a BValue, not the String getHref returns. It returns the ord
    // of the job it has just submitted.
    return new BObixPointDiscoveryJob(getObixPointDeviceExt(), get("href")).submit(cx);
  }

  public BObixClient getObixClient()        { return getObixPointDeviceExt().getObixClient(); }
  /**
   * The cast throws ClassCastException under any other device extension type, and getObixClient
   * and getObixNetwork depend on it.
   */
  public BObixPointDeviceExt getObixPointDeviceExt() { return (BObixPointDeviceExt)getDeviceExt(); }
  public BObixNetwork getObixNetwork()      { return getObixClient().getObixNetwork(); }

  // actions are queued on the network rather than run on the caller's thread
  public IFuture post(Action a, BValue arg, Context cx)
  {
    // The Invocation carries this folder, the action, its argument and the context, so the network
    // can run the action later.
    getObixNetwork().enqueue(new Invocation(this, a, arg, cx));
    // No future is returned, so a caller gets nothing to wait on and no action result through this
    // path.
    return null;
  }
}
