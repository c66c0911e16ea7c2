/*
 * Acts as the alarm extension of an oBIX client device: it keeps BObixAlarmImport proxies
 * subscribed through one oBIX session watch and hands each update the watch delivers to the proxy
 * registered for its href. Subscribe and unsubscribe requests are queued in two pending maps under
 * separate locks, and the subscribe action drains them, unsubscribes first and then subscribes,
 * creating the watch on demand. attach queues every proxy found below the extension and starts a
 * pass; detach unsubscribes all proxies and deletes the watch. The watch interval sets both poll
 * period and lease, and an unexpected watch close fails the device's ping.
 */
package com.tridium.obix.driver.alarm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.driver.alarm.BAlarmDeviceExt;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

import obix.Obj;
import obix.Uri;
import obix.io.ObixEncoder;
import obix.net.SessionWatch;
import obix.net.WatchListener;

/**
 * BObixAlarmDeviceExt
 */
public class BObixAlarmDeviceExt
  extends BAlarmDeviceExt
  implements WatchListener
{
  public BObixAlarmDeviceExt()
  {
    // Puts every runtime field back to the same defaults that the field declarations give.
    initFields();
  }

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /** Slot for the {@code alarmClass} property. */
  public static final Property alarmClass = newProperty(6, "defaultAlarmClass", BFacets.make("fieldEditor", BString.make("alarm:AlarmClassFE")));

////////////////////////////////////////////////////////////////
// Property
//////////////////////////////////////////////////////////////// 

  /** Slot for the {@code watchInterval} property. */
  public static final Property watchInterval = newProperty(0, BRelTime.make(2 * 1000L), BFacets.make("showMilliseconds", BBoolean.TRUE));

  /**
   * @see #watchInterval
   */
  public BRelTime getWatchInterval()
  {
    // Defaults to two seconds; the value becomes the watch poll period and sets the lower bound of
    // the lease.
    return (BRelTime)get(watchInterval);
  }

  /**
   * @see #watchInterval
   */
  public void setWatchInterval(BRelTime v)
  {
    set(watchInterval, v, null);
  }

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /** Slot for the {@code watchUri} property. */
  public static final Property watchUri = newProperty(3, "", null);

  /**
   * @see #watchUri
   */
  public String getWatchUri()
  {
    // Holds the href of the current watch, and is set back to "" whenever the watch is closed or
    // deleted.
    return getString(watchUri);
  }

  /**
   * @see #watchUri
   */
  public void setWatchUri(String v)
  {
    setString(watchUri, v, null);
  }

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////     

  /** Slot for the {@code debugWatch} property. */
  public static final Property debugWatch = newProperty(0, false, null);

  /**
   * @see #debugWatch
   */
  public boolean getDebugWatch()
  {
    // When true, debug(Obj) prints each received update to standard output.
    return getBoolean(debugWatch);
  }

  /**
   * @see #debugWatch
   */
  public void setDebugWatch(boolean v)
  {
    setBoolean(debugWatch, v, null);
  }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /** Slot for the {@code getClient} action. */
  public static final Action getClient = newAction(4, null);

  /**
   * @see #getClient
   */
  public BOrd getClient()
  {
    // Answers the slot path ord of the parent client through doGetClient.
    return (BOrd)invoke(getClient, null, null);
  }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /** Slot for the {@code submitAlarmDiscoveryJob} action. */
  public static final Action submitAlarmDiscoveryJob = newAction(4, null);

  /**
   * @see #submitAlarmDiscoveryJob
   */
  public BOrd submitAlarmDiscoveryJob()
  {
    // Starts a discovery job at the client's lobby through doSubmitAlarmDiscoveryJob and returns
    // the job's ord.
    return (BOrd)invoke(submitAlarmDiscoveryJob, null, null);
  }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /** Slot for the {@code subscribe} action. */
  public static final Action subscribe = newAction(20, null);

  /**
   * @see #subscribe
   */
  public void subscribe()
  {
    // Runs doSubscribe, which drains both pending maps; calling it again while a pass is running
    // returns at once because of the subscribing flag.
    invoke(subscribe, null, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BObixAlarmDeviceExt.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Attach.
   */
  public void attach()
  {
    // Set before the proxies are queued so that the attached check in doSubscribe lets the pass
    // run.
    this.attached = true;

    // ensure subscriptions are queued up
    BObixAlarmImport[] imports = getProxies();
    synchronized (mutexSubscribe)
    {
      // Keyed by href, so when two proxies share an href the one placed earlier in the list
      // overwrites the later one, because the loop runs backwards.
      for (int i = imports.length; --i >= 0;)
      {
        pendingSubscribe.put(imports[i].getHref(), imports[i]);
      }
    }

    subscribe();
  }

  /**
   * changed(Obj)
   */
  public void changed(Obj obj)
  {
    // Every update counts as received traffic, even one that no proxy claims.
    setLastReceivedTime(Clock.time());

    debug(obj);

    // Matched on the href string of the updated object; only hrefs that a successful subscribe put
    // in subscriptions find a proxy.
    BObixAlarmImport proxy = (BObixAlarmImport)subscriptions.get(obj.getHref().get());
    if (proxy == null)
    {
      getLog().warning("No recipient for " + obj.toDisplayString());
    }
    else
    {
      proxy.processFeed(obj);
    }
  }


  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // The watch is adjusted only while running; when stopped, the new interval is picked up at the
    // next watch creation.
    if (!isRunning()) return;

    if (property.equals(watchInterval))
    {
      /*
       * Update the watch's lease as it will affect the behavior
       */
      try
      {
        if (watch != null)
        {
          long millis = getWatchInterval().getMillis();

          long maxLease = getObixClient().getWatchSafetyFactor().getMillis();
          // The lease is the larger of twice the interval and the current lease plus the client's
          // safety factor; an interval of 5000 ms, a lease of 60000 ms and a factor of 30000 ms
          // give max(10000, 90000) = 90000 ms.
          long expiration = Math.max(millis * 2, watch.getLease() + maxLease);
          watch.setLease(expiration);

          watch.setPollPeriod(millis);
        }
      }
      catch (Exception e)
      {
        // Any failure while changing the lease or poll period is reported as a localizable error
        // that names the interval.
        throw new LocalizableRuntimeException("obix", "Invalid watch interval:" + getWatchInterval(), e);
      }
    }
  }

  /**
   * closed.
   */
  public void closed(SessionWatch watch)
  {
    // Only the watch this extension holds clears its state; a close from any other watch is just
    // logged.
    if (watch == this.watch)
    {
      this.watch = null;
      setWatchUri("");

      getLog().trace("Watch closed " + watch.getWatchObj().getHref().get());

      // shut the device down as the watch closed unexpectedly
      BObixClient obixClient = getObixClient();
      // An engaged client is marked as failing its ping, since the alarm feed can no longer
      // arrive.
      if (obixClient.getState().isEngaged())
      {
        obixClient.pingFail("Alarm watch unexpectedly closed.");
      }
    }
    else
    {
      getLog().warning("Unknown watch closed " + watch.getWatchObj().getHref().get());
    }
  }

  /**
   * Detach.
   */
  public void detach()
  {
    // Only proxies that subscribed successfully are told to unsubscribe here; requests still in
    // the pending maps stay queued.
    Iterator subscriptionIter = this.subscriptions.values().iterator();
    while (subscriptionIter.hasNext())
    {
      BObixAlarmImport anImport = (BObixAlarmImport)subscriptionIter.next();
      anImport.unsubscribe();
    }
    subscriptions.clear();

    if (watch != null)
    {
      // Deleting the watch before dropping the reference lets the server release it, and an empty
      // watchUri shows that no watch exists.
      watch.delete();
      watch = null;
      setWatchUri("");
    }

    attached = false;
  }

  @Override
  public BBoolean doAckAlarm(BAlarmRecord alarm) throws Exception
  {
    // The feedName facet names a child slot of this extension that holds the import; a missing
    // facet throws, while a facet that names no slot gives FALSE.
    BString feedFacet =  (BString) alarm.getAlarmFacet("feedName");
    if(feedFacet!=null){
      BObixAlarmImport proxy = (BObixAlarmImport) get(feedFacet.getString());
      if(proxy!=null){
        return proxy.doAckAlarm(alarm);
      }
      return BBoolean.FALSE;
    }
    
    throw new BajaRuntimeException("Cannot find feedName to acknowledge alarm!");
  }

  /**
   * Handle the <code>getClient</code> action.
   */
  public BOrd doGetClient()
  {
    // Relies on the parent being the client, as getObixClient does.
    return getObixClient().getSlotPathOrd();
  }

  /**
   * Not supported.
   */
  public void doRouteAlarm(BAlarmRecord alarm) throws Exception
  {
    // Alarms are only imported from the server, so routing a local alarm to it is refused.
    throw new RuntimeException("Not supported.");
  }

  /**
   * Handle the <code>submitAlarmDiscoveryJob</code> action.
   */
  public BOrd doSubmitAlarmDiscoveryJob(Context cx)
  {
    // Discovery starts from whatever value the client holds in its lobby slot.
    return new BObixAlarmDiscoveryJob(this, getObixClient().get("lobby")).submit(cx);
  }

  /**
   * Handle the <code>subscribe</code> action.
   */
  public void doSubscribe()
  {
    synchronized (mutexSubscribe)
    {
      // One pass at a time: a second request, a stopped extension or a detached one returns here,
      // and the queued maps stay for the next pass.
      if (subscribing) return;
      if (!isRunning()) return;
      if (!attached) return;

      this.subscribing = true;
    } // synchronized

    try
    {
      // Unsubscribing first frees hrefs in subscriptions, so a new proxy for an href dropped in
      // this same pass is not rejected as already subscribed.
      performUnsubscribe();
      performSubscribe();
    }
    finally
    {
      // allow more subscription/unsubscribe to occur
      this.subscribing = false;

      // check if we were asked to subscribe during processing
      if (pendingSubscribe.size() > 0)
      {
        // Requests queued while this pass ran start another pass, so none of them waits for an
        // unrelated trigger.
        subscribe();
      }
      else if (pendingUnsubscribe.size() > 0)
      {
        subscribe();
      }
    } // finally
  }

  /**
   * Get the type of the proxy ext to import command results
   * for this network's devices.
   */
  public Type getAlarmImportType()
  {
    return BObixAlarmImport.TYPE;
  }

  /**
   * Get the type of device this ext binds against.
   */
  public Type getDeviceType()
  {
    return BObixClient.TYPE;
  }

  /**
   * Get the log.
   */
  public Log getLog()
  {
    if (log == null)
    {
      try
      {
        // Cached after the first call; the name is the client's log name plus "-Alarms", and on
        // any error the client's own log is used.
        log = Log.getLog(getObixClient().getLog().getLogName() + "-" + "Alarms");
      }
      catch (Exception e)
      {
        log = getObixClient().getLog();
      }
    }
    return log;
  }

  /**
   * Get the obix client.
   */
  public BObixClient getObixClient()
  {
    // The extension must sit directly under a BObixClient; any other parent makes this cast fail.
    return (BObixClient)getParent();
  }

  /**
   * Get the obix network.
   */
  public BObixNetwork getObixNetwork()
  {
    return getObixClient().getObixNetwork();
  }

  /**
   * isAttached.
   */
  public boolean isAttached()
  {
    return attached;
  }

  public boolean isChildLegal(BComponent kid)
  {
    // Any component is accepted, so imports may be grouped in folders, which getProxies walks
    // through.
    return true;
  }

  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Posted actions go onto the network's queue as invocations and run when that queue processes
    // them; no future is returned.
    getObixNetwork().enqueue(
      new Invocation(this, action, arg, cx));
    return null;
  }

  public void spy(SpyWriter out)
    throws Exception
  {
    // Adds this extension's runtime fields after the inherited spy output.
    super.spy(out);
    out.startProps();

    out.trTitle("ObixAlarmDeviceExt", 2);
    out.prop("attached", attached);
    out.prop("debugger", debugger);
    out.prop("log", getLog().getLogName());
    out.prop("pendingSubscribe", pendingSubscribe);
    out.prop("pendingUnsubscribe", pendingUnsubscribe);
    out.prop("subscribing", subscribing);
    out.prop("subscriptions", subscriptions);
    out.prop("watch", watch);

    out.endProps();
  }

  /**
   * Subscribe.
   */
  public void subscribe(String href, BObixAlarmImport proxy, Context cx)
  {
    synchronized (mutexSubscribe)
    {
      // A later request for the same href replaces the earlier one before the pass runs.
      pendingSubscribe.put(href, proxy);
    }
    subscribe();
  }

  /**
   * Unsubscribe.
   */
  public void unsubscribe(String href, BObixAlarmImport proxy, Context cx)
  {
    synchronized (mutexUnsubscribe)
    {
      // Unsubscribe requests go through the same subscribe action, since doSubscribe drains both
      // maps.
      pendingUnsubscribe.put(href, proxy);
    }
    subscribe();
  }

  /**
   * Perform the actual subscription.
   */
  protected void performSubscribe()
  {
    TreeMap pending = null;
    synchronized (mutexSubscribe)
    {
      // The filled map is swapped for a new one under the lock, so requests made during this pass
      // go into the new map and start the next pass.
      if (pendingSubscribe.size() > 0)
      {
        pending = pendingSubscribe;
        pendingSubscribe = new TreeMap();
      }
    }
    if (pending == null) return;

    synchronized (mutexSubscribe)
    {
      // create watch if necessary
      // we will attempt this each and every subscribe attempt
      if (watch == null)
      {
        // Creation is tried again on every pass until it succeeds, so a failed watch does not
        // block later subscribes.
        try
        {
          long millis = getWatchInterval().getMillis();
          watch = getObixClient().makeWatch(getName(), millis, this);

          long maxLease = getObixClient().getWatchSafetyFactor().getMillis();
          // Same rule as in changed(Property): with an interval of 2000 ms, a server lease of
          // 60000 ms and a factor of 30000 ms, the lease becomes max(4000, 90000) = 90000 ms.
          long expiration = Math.max(millis * 2, watch.getLease() + maxLease);
          watch.setLease(expiration);

          watch.setPollPeriod(millis);

          setWatchUri(watch.getWatchObj().getHref().get());

          getLog().trace("Watch created " + watch.getWatchObj().getHref().get());
        }
        catch (Exception e)
        {
          // On failure the watch stays null and every pending proxy is failed below.
          getLog().error("Watch creation failed", e);
        }
      }
    } // synchronized

    // add pending subscriptions and unsubscriptions
    Iterator i = pending.values().iterator();
    BObixAlarmImport proxy = null;

    // fail all subscriptions if there is no watch
    if (watch == null)
    {
      // Failing each proxy also uses up the iterator, so the add loop below does nothing when
      // there is no watch.
      while (i.hasNext())
      {
        proxy = (BObixAlarmImport)i.next();
        proxy.subscribeFail("Watch creation failed");
      }
    }

    try
    {
      while (i.hasNext())
      {
        proxy = (BObixAlarmImport)i.next();

        BObixAlarmImport lastSubscription = (BObixAlarmImport)subscriptions.get(proxy.getHref());
        // An href already held by a different proxy is refused; the same proxy asking again is
        // added once more.
        if (lastSubscription != null && lastSubscription != proxy)
        {
          proxy.subscribeFail("Href already subscribed by " + lastSubscription.toPathString());
          continue;
        }

        try
        {
          Obj result = watch.add(new Uri(proxy.getHref()));
          // The server reports a bad href as an err object rather than an exception, so this case
          // is checked and failed on its own.
          if (result.isErr())
          {
            proxy.subscribeFail(result.toDisplayString());
            subscriptions.remove(proxy.getHref());
            continue;
          }

          // success!
          subscriptions.put(proxy.getHref(), proxy);
          // Registered before subscribeOk so that updates arriving at once already find this
          // proxy.
          proxy.subscribeOk(result);
        }
        catch (Exception e)
        {
          // A failed add drops any earlier entry for this href, so later updates for it are no
          // longer handed to a proxy.
          subscriptions.remove(proxy.getHref());

          getLog().error("Subscribing " + proxy.getHref(), e);
          proxy.subscribeFail(e.toString());
        }
      }
    }
    catch (Exception e)
    {
      // Catches errors outside the per-proxy try; proxy is the one being processed when the error
      // occurred.
      getLog().error("Subscribing " + proxy.getHref(), e);
      subscriptions.remove(proxy.getHref());
      proxy.subscribeFail(e.toString());
    }
    finally
    {
      pending = null;
    }
  }

  /**
   * Perform the actual unsubscription.
   */
  protected void performUnsubscribe()
  {
    TreeMap pending = null;
    synchronized (mutexUnsubscribe)
    {
      if (pendingUnsubscribe.size() > 0)
      {
        // Same map swap as in performSubscribe, under the separate unsubscribe lock.
        pending = pendingUnsubscribe;
        pendingUnsubscribe = new TreeMap();
      }
    }
    if (pending == null) return;

    Vector v = new Vector(pending.size());

    // remove pending unsubscriptions
    BObixAlarmImport proxy;
    Iterator i = pending.keySet().iterator();
    String href = null;
    while (i.hasNext())
    {
      href = (String)i.next();
      proxy = (BObixAlarmImport)pending.get(href);

      BObixAlarmImport current = (BObixAlarmImport)subscriptions.get(href);
      // The href is removed from the watch only when the pending proxy is the current subscriber,
      // so a proxy that never won the href cannot drop another proxy's subscription.
      if (current == proxy)
      {
        v.addElement(new Uri(href));
      }

      // Every pending proxy is told it is unsubscribed, whether or not it held the href.
      proxy.unsubscribe();
    }

    if (v.size() == 0) return;

    Uri[] hrefs = new Uri[v.size()];
    v.copyInto(hrefs);

    if (watch != null)
    {
      try
      {
        // Errors from the server are ignored; the local entries are removed below either way, so
        // updates for those hrefs stop reaching the proxies.
        watch.remove(hrefs);
      }
      catch (Exception e)
      {
        // ignore
      }
    }

    for (int j = hrefs.length; --j >= 0;)
    {
      subscriptions.remove(hrefs[j].get());
    }

    pending = null;
  }

  private final void debug(Obj obj)
  {
    // The encoder is created on first use and kept in the debugger field; any output error is
    // ignored.
    if (!getDebugWatch()) return;

    try
    {
      if (debugger == null)
      {
        debugger = new ObixEncoder(System.out);
      }
      System.out.println(toPathString() + " Alarms:");
      debugger.encode(obj);
      debugger.flush();
    }
    catch (Exception e)
    {
      // ignore
    }
  } 


  private final BObixAlarmImport[] getProxies()
  {
    ArrayList list = new ArrayList();
    getProxies(this, list);
    // Builds a flat array of every import found below this extension.
    return (BObixAlarmImport[])list.toArray(new BObixAlarmImport[list.size()]);
  }

  private final void getProxies(BComponent parent, ArrayList list)
  {
    BComponent kid;
    // Slots are loaded first so that components not yet loaded are still searched.
    SlotCursor c = parent.loadSlots().getProperties();
    while (c.nextComponent())
    {
      kid = c.get().asComponent();
      // The search goes into folders and other components but does not look inside an import.
      if (kid instanceof BObixAlarmImport)
      {
        list.add(kid);
      }
      else
      {
        getProxies(kid, list);
      }
    }
  } 

  // initialize the fields
  private final void initFields()
  {
    this.attached = false;
    this.debugger = null;
    this.log = null;
    this.mutexSubscribe = new Object();
    this.mutexUnsubscribe = new Object();
    this.pendingSubscribe = new TreeMap();
    this.pendingUnsubscribe = new TreeMap();
    this.subscribing = false;
    this.subscriptions = new TreeMap();
    this.watch = null;
  } 


  /**
   * True between attach and detach; doSubscribe runs only while it is set.
   */
  private boolean attached = false;

  private ObixEncoder debugger = null;

  private Log log = null;

  /**
   * Guards pendingSubscribe and the creation of the watch.
   */
  private Object mutexSubscribe = new Object();

  /**
   * Guards pendingUnsubscribe only, so unsubscribe requests do not wait on a watch being created.
   */
  private Object mutexUnsubscribe = new Object();

  /**
   * Maps an href string to the proxy waiting to subscribe it, sorted by href.
   */
  private TreeMap pendingSubscribe = new TreeMap();

  private TreeMap pendingUnsubscribe = new TreeMap();

  /**
   * Set while doSubscribe runs a pass, so that only one pass runs at a time.
   */
  private boolean subscribing = false;

  /**
   * Maps an href string to the proxy whose subscribe succeeded; changed(Obj) uses it to find the
   * target of each update.
   */
  private TreeMap subscriptions = new TreeMap();

  /**
   * The one session watch shared by all proxies, or null when none exists.
   */
  private SessionWatch watch = null;
}
