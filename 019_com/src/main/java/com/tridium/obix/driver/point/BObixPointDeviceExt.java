/*
 * Keeps the oBIX proxy points under one client device in step with the server by queueing reads,
 * writes, subscribes and unsubscribes per point and draining them in action handlers that run on
 * the network's queue, because post sends every action there. Subscriptions share one server
 * watch: performSubscribe creates it on demand and adds hrefs, and changed(Obj) routes each watch
 * update to the proxy extension stored under its href. When the watch closes or an add fails, the
 * watch is torn down and every point is requeued, so the next subscribe action rebuilds it. Each
 * pending queue has its own mutex and is swapped for an empty one before processing, so callers
 * keep queueing while a round runs. A periodic refreshWatch action, scheduled at three quarters of
 * the shortest point stale time, requests a full refresh from the watch.
 */
package com.tridium.obix.driver.point;

import com.tridium.obix.driver.util.BObixSubscription;
import com.tridium.util.ComponentTreeCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

import obix.List;
import obix.Obj;
import obix.Op;
import obix.Uri;
import obix.io.ObixEncoder;
import obix.net.BatchIn;
import obix.net.ErrException;
import obix.net.SessionWatch;
import obix.net.WatchListener;

/**
 * BObixPointDeviceExt is the point device extension of an oBIX client.
 * It manages the watch subscriptions, reads and writes of its proxy points.
 */
public class BObixPointDeviceExt extends BPointDeviceExt implements WatchListener
{
  public BRelTime getWatchInterval() { return (BRelTime)get(watchInterval); }
  public void setWatchInterval(BRelTime v) { set(watchInterval,v,null); }

  public String getWatchUri() { return getString(watchUri); }
  public void setWatchUri(String v) { setString(watchUri,v,null); }

  public boolean getDebugWatch() { return getBoolean(debugWatch); }
  public void setDebugWatch(boolean v) { setBoolean(debugWatch,v,null); }

  public void forceUpdate() { invoke(forceUpdate,null,null); }

  public void read() { invoke(read,null,null); }

  public void write() { invoke(write,null,null); }

  public void subscribe() { invoke(subscribe,null,null); }

  public void refreshWatch() { invoke(refreshWatch,null,null); }

  public BOrd getClient() { return (BOrd)invoke(getClient,null,null); }

  public BOrd submitPointDiscoveryJob() { return (BOrd)invoke(submitPointDiscoveryJob,null,null); }

  public Type getType() { return TYPE; }

  //
  // Invoked whenever this extension is added or loaded into it's framework device.
  // This method is an ideal place to further initialize the extension prior to actual use.
  //
  public void attach()
  {
    //initialize watchClock
    updateRefreshPeriod();

    // The refresh period is derived from all points first; attached must be true before the
    // actions are posted, because doSubscribe, doRead and doWrite return without work while it is
    // false.
    attached = true;

    //initialize subscriptions
    subscribe();
    // Reads and writes are posted too, so entries queued while detached, such as the reads closed
    // restores before calling attach, get processed.
    read();
    write();

  }

  /**
   *  Called whenever a property value changes.
   */
  public void changed(Property property, Context cx)
  {
    super.changed(property, cx);

    // Only a running extension adjusts the live watch; otherwise the interval is picked up when
    // performSubscribe next creates a watch.
    if (!isRunning()) return;
    // was watchInterval changed?
    if (property.equals(watchInterval))
    {
      // lets try to adjust our current watch settings
      try
      {
        synchronized (mutexWatch)
        {
          if (watch != null)
          {
            // Example: interval 2000 ms, current lease 3000 ms, safety factor 1000 ms gives
            // max(4000, 4000) = 4000 ms; the current lease plus the safety factor is always one
            // bound, so a shorter interval does not pull the lease below it.
            long millis = getWatchInterval().getMillis();
            // watch lease needs to be at least twice the polling period
            long lease = Math.max(millis * 2, watch.getLease() + getObixClient().getWatchSafetyFactor().getMillis());
            watch.setLease(lease);
            watch.setPollPeriod(millis);
          }
        }
      }
      catch (Exception e)
      {
        // Any failure while adjusting the watch is rethrown to whoever set the property, naming
        // the rejected interval.
        throw new LocalizableRuntimeException("obix", "Invalid watch interval:" + getWatchInterval(), e);
      }
    }
  }

  // WatchListener
  public void changed(Obj obj)
  {
    // Updates are matched by the href the server returns, which is the key performSubscribe stores
    // each point under. A null href drops the update without a ping; an unknown href is only
    // logged but still counts as the device answering.
    debug(obj);

    // find the proxyPoint for the href
    Uri uri = obj.getHref();
    if (uri == null) return;

    String href = uri.get();
    BObixProxyExt proxyExt = (BObixProxyExt)subscriptions.get(href);

    if (proxyExt != null)
    {
      proxyExt.readOk(obj);
    }
    else {
      // this is not supposed to happen
      getLog().message("No recipient for " + href + '('+obj.toDisplayString() + ')');
    }

    // update the device transport manager
    getObixClient().pingOk();
  }
  // WatchListener
  public void closed(SessionWatch watch)
  {
    // Called by the watch when it closes and by doVerifyPoints with null; with a null argument
    // this.watch is also null, so the null case takes the rebuild path too.
    String uri = watch != null ? watch.getWatchObj().getHref().get() : "null";

    // mutexWatch is held across the whole rebuild while mutexSubscribe and mutexRead are taken
    // inside it, the same order performSubscribe and retrySubscribe use; detach re-enters
    // mutexWatch on this same thread.
    synchronized (mutexWatch)
    {
      if (watch == this.watch)
      {
        this.watch = null;
        setWatchUri("");
        getLog().message("Watch closed " +uri + " on " + thd());
        BObixClient device = getObixClient();

        // initiate a device ping
        device.doPing();

        // Points are carried over only while the device is engaged; otherwise the watch simply
        // stays cleared.
        if (device.getState().isEngaged())
        {
          // get a copy of the subscriptions
          ArrayList list = new ArrayList(subscriptions.values());
          // The snapshot joins already subscribed points with those still waiting, so none is lost
          // when detach empties both.
          TreeMap reads;
          synchronized (mutexSubscribe)
          {
            list.addAll(pendingSubscribe);
          }
          synchronized (mutexRead)
          {
            reads = new TreeMap(pendingRead);
          }

          // detach clears subscriptions and the pending queues, so the copies taken above and the
          // requeue below are what carry the points over into the new watch.
          detach();
          synchronized (mutexRead)
          {
            pendingRead.putAll(reads);
          }
          // set BObixProxyExt subscriptions synchronized with pendingSubscriptions
          synchronized (mutexSubscribe)
          {
            requeue(list);
          }
          // reattach
          attach();
        }
      }
      else
      {
        getLog().warning("Unknown watch closed " + uri);
      }
    }
  }

  //
  // Called whenever the extension is detached from its device.
  // Drops the subscriptions and deletes the watch.
  //
  public void detach()
  {
    // Without resub, waiting subscribes are dropped as well as the watch.
    detach(false);

  }
  // Marks each point pending and queues it for the next watch; called holding mutexSubscribe.
  private void requeue(Collection points)
  {
    // Marking points pending matters because performSubscribe adds a point to the watch only while
    // it is pending, unless the client's isTridiumServer reports true.
    for (Iterator it = points.iterator(); it.hasNext();)
    {
      ((BObixProxyExt)it.next()).setSubscription(BObixSubscription.pending);
    }
    pendingSubscribe.addAll(points);
  }

  /**
   * With resub true, every subscribed point is marked pending and queued again before
   * subscriptions is emptied, so the next subscribe action re-adds them to a new watch; with false
   * the subscribe queue is emptied. Pending unsubscribes and writes are left in place.
   */
  public void detach(boolean resub)
  {
    // When the dynamic subDebug property is true, a new Throwable makes the trace carry the
    // caller's stack.
    if (sublog.isTraceOn()) sublog.trace("detach(" + resub + ") on Points in " + getObixClient() + ":: kill watch " + watch, getSubDebug() ? new Throwable() : null);

    synchronized (mutexSubscribe)
    {
      if (resub)
      {
        // set BObixProxyExt subscriptions synchronized with pendingSubscriptions
        requeue(new ArrayList(subscriptions.values()));
      }
      else
      {
        pendingSubscribe.clear();
      }
    }

    subscriptions.clear();

    synchronized (mutexRead)
    {
      pendingRead.clear();
    }

    synchronized (mutexWatch)
    {
      if (watch != null)
      {
        watch.delete();
        watch = null;
        refreshTicket.cancel();
        // Resetting to one hour (3600000 ms) lets later updateRefreshPeriod calls lower it from
        // scratch, since they only ever shrink it.
        refreshPeriod = 3600000L;
        setWatchUri("");
      }
    }

    attached = false;
  }

  /**
   *  Called during point discovery.
   */
  public Type getPointFolderType()
  {
    return BObixPointFolder.TYPE;
  }
  /**
   *  Called during point discovery.
   */
  public Type getProxyExtType()
  {
    return BObixProxyExt.TYPE;
  }

/////////////////////////////////////////////////////////////////
// Point Actions
/////////////////////////////////////////////////////////////////

  public void doDumpSubs()
  {
    // With no tag or collection only the queue and subscription sizes are printed.
    doDumpSubs(null, null);
  }
  /**
   * Each queue is printed while holding its own lock, giving a consistent view per queue but not
   * across queues.
   */
  void doPrintSubs()
  {
    synchronized (mutexSubscribe)
    {
      System.out.println("pendingSubscribe:" + pendingSubscribe.size());
      for (Iterator it = pendingSubscribe.iterator(); it.hasNext();) System.out.println(it.next());
    }
    synchronized (mutexUnsubscribe)
    {
      System.out.println("pendingUnsubscribe:" + pendingUnsubscribe.size());
      for (Iterator it = pendingUnsubscribe.values().iterator(); it.hasNext();) System.out.println(it.next());
    }
    synchronized (mutexRead)
    {
      System.out.println("pendingRead:" + pendingRead.size());
      for (Iterator it = pendingRead.values().iterator(); it.hasNext();) System.out.println(it.next());
    }
    synchronized (mutexWrite)
    {
      System.out.println("pendingWrite:" + pendingWrite.size());
      for (Iterator it = pendingWrite.values().iterator(); it.hasNext();) System.out.println(it.next());
    }
    synchronized (subscriptions)
    {
      System.out.println("subscriptions:" + subscriptions.size());
      for (Iterator it = subscriptions.keySet().iterator(); it.hasNext();)
      {
        String href = (String)it.next();
        BObixProxyExt proxyExt = (BObixProxyExt)subscriptions.get(href);
        System.out.println(href + "->" + proxyExt.toPathString());
      }
    }
  }
  /**
   * Checks every proxy point against subscriptions and the watch and resubscribes any point marked
   * subscribed but missing from either; a point missing from both is queued twice under different
   * contexts, which the pendingSubscribe set collapses into one entry.
   */
  public void doVerifyPoints()
  {
    //when we are not running, do nothing
    if (!isRunning()) return;

    BControlPoint[] points = getPoints();
    int cntSubX = 0, cntUnsubX = 0, cntSubNotInSubList = 0, cntSubNotInWatch = 0;

    sublog.message("Verifying Points in subscription vs watch");

    // An attached extension with no watch is rebuilt as a whole through closed(null) instead of
    // point by point.
    if (attached && watch == null)
    {
      sublog.message("Watch is null, reattach");

      getObixClient().ping();
      closed(null);
    }
    else // resubscribe subscribed points missing from the subscriptions list or the watch
    {
      for (int k = 0; k < points.length; k++)
      {
        BObixProxyExt proxyExt = (BObixProxyExt)points[k].getProxyExt();

        if (proxyExt.getSubscription().isSubscribed())
        {
          cntSubX++;

          if (subscriptions.get(proxyExt.getHref()) == null)
          {
            cntSubNotInSubList++;
            sublog.message(proxyExt.toPathString() + " subscribed but not in subscriptions list - resubscribing");
            subscribe(proxyExt, verifyPtsSubsCx);
          }

          // Any exception from the lookup, including one from a null watch, leaves obj null and
          // counts the point as absent from the watch.
          Obj obj = null;
          try
          {
            obj = watch.get(new Uri(proxyExt.getHref()));
          }
          catch (Exception ex)
          {
          }

          if (obj == null)
          {
            cntSubNotInWatch++;
            sublog.message(proxyExt.toPathString() + " subscribed but not in watch - resubscribing");
            subscribe(proxyExt, verifyPtsWatchCx);
          }
        }
        else
        {
          cntUnsubX++;
        }
      }

      sublog.message("Verified proxy point subscriptions: subCnt=" + cntSubX + "; unsubCnt=" + cntUnsubX +
                     "; ptSubNotInSubsCnt=" + cntSubNotInSubList + "; ptSubNotInWatchCnt=" + cntSubNotInWatch);
    }
  }
  /**
   * Returns the slot path of the parent client device.
   */
  public BOrd doGetClient()
  {
    return getObixClient().getSlotPathOrd();
  }
  //
  // Read action handler: reads the pending proxy points and
  // reposts itself if more reads were queued meanwhile.
  //
  public void doRead()
  {
    // The reading flag, set under mutexRead, makes an overlapping read action return at once; the
    // finally block reposts the action if points were queued meanwhile, so no queued read is
    // stranded.
    synchronized(mutexRead)
    {
      if (reading) return;
      if (!isRunning()) return;

      if (!attached) return;
      reading = true;
    }

    try
    {
      performRead();
    }
    finally
    {
      reading = false;

      if (pendingRead.size() > 0) read();
    }
  }
  public BOrd doSubmitPointDiscoveryJob(Context cx)
  {
    // The discovery job starts from the client's lobby child.
    BObixPointDiscoveryJob job =
      new BObixPointDiscoveryJob(this, getObixClient().get("lobby"));

    return job.submit(cx);
  }
  //
  // Subscribe action handler: processes the pending unsubscribes and
  // subscribes and reposts itself if more were queued meanwhile.
  //
  public void doSubscribe()
  {
    // Unsubscribes run before subscribes, so an href released in the same round has left
    // subscriptions before it is added again and is not rejected as owned by another point.
    if (sublog.isTraceOn())
      System.out.println("ds+:" + subscribing + '\t' + pendingSubscribe.size() + '\t' + pendingUnsubscribe.size() + '\t' + subscriptions.size() + '\t' + thd());

    synchronized (mutexSubscribe)
    {
      if (subscribing) return;
      if (!isRunning()) return;
      // While detached nothing is processed; the queued work stays pending and a ping of the
      // client is posted instead.
      if (!attached)
      {
        if (sublog.isTraceOn()) sublog.trace("Posting device ping to fix attach flag...");
        getObixClient().ping();
        return;
      }
      subscribing = true;
    }

    if (sublog.isTraceOn())
      System.out.println(" doSubscribe: perform");
    try
    {
      performUnsubscribe();
      performSubscribe();
    }
    finally
    {
      if (sublog.isTraceOn()) System.out.println("doSubscribe: in finally, clear subscribing");
      // Reposts once if either queue refilled during this round; subscribing is cleared first so
      // the reposted action is not turned away.
      boolean resched = false;

      synchronized (mutexSubscribe)
      {
        subscribing = false;

        if (pendingSubscribe.size() > 0) resched = true;
      }

      synchronized (mutexUnsubscribe)
      {
        if (pendingUnsubscribe.size() > 0) resched = true;
      }

      if (resched)
      {
        subscribe();
      }
      if (sublog.isTraceOn())
        System.out.println("ds-:" + subscribing + '\t' + pendingSubscribe.size() + '\t' + pendingUnsubscribe.size() + '\t' + subscriptions.size() + '\t' + thd());

    }
  }
  public void doForceUpdate()
  {
    // Walks the component tree below this extension and forces an update on every proxy extension
    // found.
    ComponentTreeCursor cursor = new ComponentTreeCursor(this, null);
    while (cursor.next(BObixProxyExt.class))
    {
      BObixProxyExt proxyExt = (BObixProxyExt)cursor.get();
      proxyExt.doForceUpdate();
    }
  }

  public void doRefreshWatch()
  {
    synchronized (mutexWatch)
    {
      // A size mismatch between subscriptions and the watch runs doVerifyPoints before the poll,
      // still holding mutexWatch.
      int subs = subscriptions.size();
      int w = watch == null ? 0 : watch.size();

      if (subs != w)
      {
        sublog.warning("Subscription size (" + subs + ") does not match expected watch size (" + w + ")!");
        doVerifyPoints();
      }

      if (watch != null)
      {
        try
        {
          if(getLog().isTraceOn())
          {
            getLog().trace("refreshWatch! " + Clock.time().toString(BFacets.make("showSeconds", BBoolean.TRUE)));
          }
          // pollRefresh is the oBIX watch request that returns the current value of every watched
          // object.
          watch.pollRefresh();

          //reschedule according to any stale time changes
          if (subscriptions.size() > 0)
          {
            //find new refresh period
            long p = Long.MAX_VALUE;
            // Finds the shortest positive stale time among subscribed points; zero stale times are
            // ignored.
            for (Iterator it = subscriptions.values().iterator(); it.hasNext();)
            {
              BObixProxyExt proxyExt = (BObixProxyExt)it.next();
              long stale = proxyExt.getTuningPolicy().getStaleTime().getMillis();
              if (stale > 0 && stale < p) p = stale;
            }

            if (p == Long.MAX_VALUE)
            {
              // No subscribed point has a stale time, so periodic refresh stops.
              refreshTicket.cancel();
            }
            else if ((long)(p * REFRESH_SAFETY_FACTOR) > refreshPeriod)
            {
              // Here the period is only raised: with a shortest stale time of 10000 ms, 7500 ms
              // replaces a shorter current period and the ticket is rescheduled; a longer current
              // period is kept.
              refreshPeriod = (long)(p * REFRESH_SAFETY_FACTOR);
              scheduleRefresh();
            }
          }
        }
        catch (Exception e)
        {
          // A failed refresh is only logged; the next tick tries again.
          getLog().message("Watch Poll Refresh failed on " + this + " in " + getObixClient(),e);
        }
      }
    }
  }

  public void doWrite()
  {
    // No in-progress flag guards this handler; it reposts itself while pendingWrite is non-empty.
    if (!isRunning()) return;
    if (!attached) return;

    try
    {
      performWrite();
    }
    finally
    {
      if (pendingWrite.size() > 0) write();
    }
  }

/////////////////////////////////////////////////////////////////
// Extensions
/////////////////////////////////////////////////////////////////

  public Type getDeviceType()
  {
    return BObixClient.TYPE;
  }
  /**
   * The cast relies on the parent being the client device declared by getDeviceType.
   */
  public BObixClient getObixClient() { return (BObixClient)getParent(); }

  public BObixNetwork getObixNetwork() { return getObixClient().getObixNetwork(); }

  public Log getLog()
  {
    // Created once, named after the client's log with a -Points suffix; if that fails the client's
    // own log is shared.
    if (log == null)
    {
      try
      {
        log = Log.getLog(getObixClient().getLog().getLogName() + "-Points");
      }
      catch(Exception x)
      {
        log = getObixClient().getLog();
      }
    }
    return log;
  }

  Log getSubLog()
  {
    return sublog;
  }

/////////////////////////////////////////////////////////////////
// Overrides
/////////////////////////////////////////////////////////////////

  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Every action posted on this extension is queued on the oBIX network as an Invocation instead
    // of the default dispatch, and no future is returned.
    if (sublog.isTraceOn() && !thd().startsWith("Poll")) System.out.println("### post(" + action + ") on " + thd());
    getObixNetwork().enqueue( new Invocation(this, action, arg, cx));
    return null;
  }

/////////////////////////////////////////////////////////////////
// Package actions
/////////////////////////////////////////////////////////////////

  public void read(BObixProxyExt proxyExt)
  {
  	// Keyed by href, so repeated reads of one point before the next read action collapse into one
  	// entry.
  	synchronized (mutexRead)
    {
      pendingRead.put(proxyExt.getHref(), proxyExt);
    }

    read();
  }

  public void subscribe(BObixProxyExt proxyExt, Context cx)
  {
    if (sublog.isTraceOn()) System.out.println("s1+:" + subscribing + '\t' + pendingSubscribe.size() + '\t' + pendingUnsubscribe.size() + '\t' + subscriptions.size() + '\t' + thd() + '\t' + proxyExt.toPathString() + '\t' + cx);

    // A new point can shorten the refresh period before it is queued; the new period takes effect
    // when performSubscribe next calls scheduleRefresh.
    updateRefreshPeriod(proxyExt.getTuningPolicy().getStaleTime() );
    synchronized (mutexSubscribe)
    {
      pendingSubscribe.add(proxyExt);
    }
    subscribe();
    if (sublog.isTraceOn())
      System.out.println("s1-:" + subscribing + '\t' + pendingSubscribe.size() + '\t' + pendingUnsubscribe.size() + '\t' + subscriptions.size() + '\t' + thd());
  }

  /**
   * The href argument is the key, so a later call for the same href replaces the earlier entry;
   * the subscribe action drains this queue before new subscribes.
   */
  public void unsubscribe(String href, BObixProxyExt proxyExt, Context cx)
  {
    if (sublog.isTraceOn())
      System.out.println("u1+:" + subscribing + '\t' + pendingSubscribe.size() + '\t' + pendingUnsubscribe.size() + '\t' + subscriptions.size() + '\t' + thd());

    synchronized (mutexUnsubscribe)
    {
      pendingUnsubscribe.put(href, proxyExt);
    }

    subscribe();
    if (sublog.isTraceOn())
      System.out.println("u1-:" + subscribing + '\t' + pendingSubscribe.size() + '\t' + pendingUnsubscribe.size() + '\t' + subscriptions.size() + '\t' + thd());
  }

  /**
   * Derives the period from all points, starting at one hour; example: stale times 10000 ms and
   * 4000 ms give 4000 ms and so 3000 ms if below the current period. A zero stale time becomes the
   * minimum, which the overload then ignores, leaving the period unchanged.
   */
  private final void updateRefreshPeriod()
  {
    BControlPoint[] points = getPoints();
    long p = 3600000L;

    for (int i = 0; i < points.length; ++i)
    {
      BObixProxyExt proxyExt = (BObixProxyExt)points[i].getProxyExt();

      long t = proxyExt.getTuningPolicy().getStaleTime().getMillis();

      if (t < p) p = t;
    }

    updateRefreshPeriod(BRelTime.make(p));
  }

  //Update refresh period to that of the most frequent read trigger
  public void updateRefreshPeriod(BRelTime stale)
  {
    // Lowers refreshPeriod to 75 percent of the given stale time and never raises it; null input
    // or a product of zero changes nothing.
    if (stale == null) return;

    long p = (long)(stale.getMillis() * REFRESH_SAFETY_FACTOR);

    if (p == 0) return;

    if (p < refreshPeriod) refreshPeriod = p;
  }
  //schedule a refresh at some safety factor under the stale time
  private final void scheduleRefresh()
  {
    //when we are not running, we can't access Clock
    if (!isRunning()) return;

    // Replaces any existing ticket with one that fires refreshWatch now and then every
    // refreshPeriod ms.
    if (refreshPeriod > 0)
    {
      refreshTicket.cancel();

      refreshTicket = Clock.schedulePeriodically(this,  //key
                                                         BAbsTime.now(), //when
                                                         BRelTime.make(refreshPeriod), //interval
                                                         refreshWatch, //action
                                                         null  //argument
                                                         );
    }

    if (sublog.isTraceOn()) sublog.trace("scheduleRefresh: refreshPeriod=" + refreshPeriod + "; ticket=" + refreshTicket);
  }
  /**
   * Keyed by href like reads; the context is not used here.
   */
  public void write(BObixProxyExt proxyExt, Context cx)
  {
    synchronized (mutexWrite)
    {
      pendingWrite.put(proxyExt.getHref(), proxyExt);
    }
    write();
  }

/////////////////////////////////////////////////////////////////
// Point implementation
/////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out) throws Exception
  {
    // Diagnostic page listing flags, queue sizes, the refresh schedule and the href-to-point
    // subscription table.
    out.startProps("ObixPointDeviceExt");

    out.prop("attached", attached);
    out.prop("batchWorks", batchWorks);
    out.prop("watch", watch);
    if (watch != null) spy(watch, out);
    out.prop("reading", reading);
    out.prop("subscribing", subscribing);
    out.prop("pendingRead", pendingRead.size());
    out.prop("pendingSubscribe", pendingSubscribe.size());
    out.prop("pendingUnsubscribe", pendingUnsubscribe.size());
    out.prop("pendingWrite", pendingWrite.size());
    out.prop("subscriptions", subscriptions.size());
    out.prop("refreshTicket", refreshTicket);
    out.prop("refreshPeriod", refreshPeriod);
    out.prop("addsCount", addsCount);

    out.endProps();

    //Subscription dump
    out.startTable(true);

    out.trTitle("Subscriptions", 2);
    out.w("<tr>").th("Href").th("ProxyExt").w("</tr>\n");
    // Locking the synchronized map guards the key iteration, as Collections.synchronizedSortedMap
    // requires for iterating.
    synchronized (subscriptions)
    {
      Iterator it = subscriptions.keySet().iterator();

      while (it.hasNext())
      {
        String href = (String)it.next();
    	out.tr(href, ((BObixProxyExt)(subscriptions.get(href))).toPathString());
      }
    }
    out.endTable();

    super.spy(out);
  }

/////////////////////////////////////////////////////////////////
//  Point extension methods
/////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();

    try
    {
      // The subscription log is created here, named after the client's log with a -Subscription
      // suffix, or obix.subscription if that lookup fails; other methods test it before tracing.
      sublog = Log.getLog(getObixClient().getLog().getLogName() + "-Subscription");
    }
    catch(Exception x)
    {
      sublog = Log.getLog("obix.subscription");
    }
  }

  public void stopped() throws Exception
  {
	super.stopped();

    // Stops periodic watch refresh; the watch itself is not deleted here.
    refreshTicket.cancel();
  }

/////////////////////////////////////////////////////////////////
// Implementation
/////////////////////////////////////////////////////////////////
  protected Obj getForceObj(Obj obj)
  {
    // Hook for subclasses; this implementation returns the object unchanged.
    return obj;
  }
  protected Uri getFullNormalizedHref(Op op, Obj devObj)
  {
    // Returns null when the op or its href is missing.
    if (op != null && op.getHref() != null)
      return op.getNormalizedHref();
    return null;
  }
  protected BRelTime getRefreshPeriod()
  {
    return BRelTime.make(refreshPeriod);
  }
  protected void performRead()
  {
    // The pending map is swapped under mutexRead so new reads can queue during network reads; each
    // point is read on its own and a failure marks only that point.
    TreeMap toRead = null;

    synchronized (mutexRead)
    {
      if (pendingRead.size() > 0)
      {
      	toRead = pendingRead;
        pendingRead = new TreeMap();
      }
    }

    if (toRead != null)
    {
      Iterator it = toRead.values().iterator();
      BObixProxyExt proxyPoint = null;

      while (it.hasNext())
      {
        try
        {
          proxyPoint = (BObixProxyExt)it.next();
          Uri uri = new Uri(proxyPoint.getHref());
          Obj obj = getObixClient().obixRead(uri);
          proxyPoint.readOk(obj);
          // Each successful read also tells the device that it responded.
          getDevice().pingOk();
        }
        catch (Exception e)
        {
          getLog().error("Read failed: " + proxyPoint.toPathString(),e);
          proxyPoint.readFail(e.getMessage());
        }
      }

      toRead = null;
    }
  }

  //
  // With pendingSubscribe swapped for a new set, other network calls can build another list
  // of pendingSubscribe points.
  //
  protected void performSubscribe()
  {
    // Applies the current refreshPeriod, takes the queued set, makes sure a watch with a live
    // session exists, then adds each point and records it in subscriptions.
    BObixProxyExt proxyPoint = null;
    HashSet toSubscribe = null;

    if (sublog.isTraceOn()) System.out.println("ps+:" + subscribing + '\t' + pendingSubscribe.size() + '\t' + pendingUnsubscribe.size() + '\t' + subscriptions.size() + '\t' + thd());
    scheduleRefresh();

    synchronized (mutexSubscribe)
    {
      if (pendingSubscribe.size() > 0)
      {
        toSubscribe = pendingSubscribe;
        pendingSubscribe = new HashSet();
      }
    }

    if (sublog.isTraceOn())
    {
      String s0 = "sub0:--";
      if ((toSubscribe != null) && (toSubscribe.size() > 0)) s0 = "sub0:" + (((BObixProxyExt)toSubscribe.iterator().next()).getSubscription());
      System.out.println("### performSubscribe after mutexSub: pSub=" + ((toSubscribe != null) ? toSubscribe.size() : 0) + "; w=" + watch + " w.s=" + (watch != null ? "" + watch.getSession() : "null ") + s0 + " on " + thd());
    }

    if (toSubscribe != null)
    {
      //make sure we have a watch
      synchronized (mutexWatch)
      {
      	// A watch without a session is replaced too. Lease example: period 2000 ms, server lease
      	// 1000 ms, safety factor 3000 ms gives max(4000, 4000) = 4000 ms.
      	if (watch == null || watch.getSession() == null)
      	{
          try
          {
	        //watch lease needs to be at least twice the polling period
	        long period = getWatchInterval().getMillis();
	        watch = getObixClient().makeWatch(getName(), period, this);
	        long lease = Math.max(period * 2, watch.getLease() + getObixClient().getWatchSafetyFactor().getMillis());
	        watch.setLease(lease);
	        watch.setPollPeriod(period);
	        // Publishes the new watch href in the watchUri property.
	        setWatchUri(watch.getWatchObj().getHref().get());
	        getLog().message("Watch created " + getWatchUri());
          }
          catch (Exception e)
          {
	        getLog().error("Watch creation failed",e);
          }
      	}
      }

      //do the subscription
      Iterator it = toSubscribe.iterator();

      synchronized(mutexWatch)
      {
        // If creation failed, points still pending are told to fall back to polling.
        if (watch == null) //fail if there's no watch
        {
          while (it.hasNext())
          {
            BObixProxyExt proxyExt = (BObixProxyExt)it.next();
            if (proxyExt.getSubscription().isPending()) proxyExt.subscribeFailTryPolling("Could not create watch");
          }
        }
        else
        {
        	try {
				while (it.hasNext())
				{
				  proxyPoint = (BObixProxyExt)it.next();

				  BObixProxyExt sub = (BObixProxyExt)subscriptions.get(proxyPoint.getHref());

				  // An href already owned by a different proxy extension is rejected; the same
				  // extension adding itself again, as after retrySubscribe, passes.
				  if (sub != null && sub != proxyPoint)
				  {
				  	proxyPoint.subscribeFail("Href already subscribed by " + sub.toPathString());
				  }
				  else
				  {
				  	try
					{
					  // only pending points are added, unless the server is a Tridium server
					  if (proxyPoint.getSubscription().isPending() || Boolean.TRUE.equals(getObixClient().isTridiumServer()))
					  {
					  	
					    if (sublog.isTraceOn()) System.out.println("adding " + proxyPoint.toPathString() + " [" + proxyPoint.getSubscription() + "] to watch " + watch);
					
					    Uri uri = new Uri(proxyPoint.getHref());
					
					    Obj obj = watch.add(uri);
					    // Counts adds sent to the server, shown on the spy page.
					    addsCount++;
					    getObixClient().pingOk();

					    // An error object ends the round: retrySubscribe requeues this point, the
					    // rest of the set and every current subscription, then drops the watch.
					    if (obj.isErr())
					    {
					      proxyPoint.subscribeFail(ObixEncoder.toString(obj));
					      subscriptions.remove(proxyPoint.getHref());
					      retrySubscribe(proxyPoint, it);
					      break;
					    }
					
				        // Stored under the href the server returned, the key changed(Obj) looks up
				        // for later updates.
				        subscriptions.put(obj.getHref().get(), proxyPoint);
				        proxyPoint.subscribeOk();

				        // subscription often return a good read result.
				        proxyPoint.readOk(obj);
				      }
				    }
				    // the server answered with an error: if it concerns this point,
				    // fail the point only, otherwise rebuild the watch.
				    catch (ErrException e)
				    {
				      String hrefe = e.err.getHref().get();
				      String hrefp = proxyPoint.getHref();
				      if (hrefe.equals(hrefp))
				      {
				      	proxyPoint.subscribeFail(e.getMessage());
				        subscriptions.remove(proxyPoint.getHref());
				      }
				      else
				      {
					      proxyPoint.subscribeFail(e.getMessage());
					      if (sublog.isTraceOn()) doDumpSubs("tmp", toSubscribe);
					      subscriptions.remove(proxyPoint.getHref());
					      retrySubscribe(proxyPoint, it);
					      break;
				      }
				    }
				    // alas, we are unable to communicate with the obix server.
				    // fail the point, and rebuild the watch if its session is gone
				    catch (Exception e)
				    {
				      proxyPoint.subscribeFail(e.toString());
				      if (sublog.isTraceOn()) doDumpSubs("tmp", toSubscribe);
				      subscriptions.remove(proxyPoint.getHref());
				      getLog().error("Error Subscribing " + proxyPoint.toPathString() + ": watch=" + watch + " w.session=" + (watch != null ? "" + watch.getSession() : "null") + " on thd " + thd());
				      // Other failures drop only this point unless the watch lost its session, in
				      // which case the whole set is retried.
				      if (watch == null || watch.getSession() == null)
				      {
				        retrySubscribe(proxyPoint, it);
				        break;
				      }			    
				    }
				  }
			    }
			} catch (Exception e) {				
                // Catches anything thrown outside the per-point handling and fails the point taken
                // last.
                if (proxyPoint != null) 
                {
                	subscriptions.remove(proxyPoint.getHref());
                	proxyPoint.subscribeFail(e.toString());
                	getLog().error("Subscribing " +proxyPoint.toPathString(), e);
                }
			}
        }
      }

      toSubscribe = null;
      proxyPoint = null;
      it = null;
    }

    if (sublog.isTraceOn()) System.out.println("ps-:" + subscribing + '\t' + pendingSubscribe.size() + '\t' + pendingUnsubscribe.size() + '\t' + subscriptions.size() + '\t' + thd());
  }

  /**
   * Only hrefs still mapped to the same proxy extension are removed, so a queued unsubscribe for
   * an href since taken by another point, or already dropped, is ignored.
   */
  protected void performUnsubscribe()
  {
    if (sublog.isTraceOn()) System.out.println("pu+:" + subscribing + '\t' + pendingSubscribe.size() + '\t' + pendingUnsubscribe.size() + '\t' + subscriptions.size() + '\t' + thd());

    TreeMap toUnsub = null;
    synchronized (mutexUnsubscribe)
    {
      if (pendingUnsubscribe.size() > 0)
      {
        toUnsub = pendingUnsubscribe;
        pendingUnsubscribe = new TreeMap();
      }
    }

    if (sublog.isTraceOn())
    {
      System.out.println("### performUnsubscribe after mutexUnsub: pUnsub=" + ((toUnsub != null) ? toUnsub.size() : 0) + "; w=" + watch + " w.s=" + (watch != null ? "" + watch.getSession() : "null") + " on " + thd());
    }

    if (toUnsub != null)
    {
      Vector subs = new Vector(toUnsub.size());
      Iterator it = toUnsub.keySet().iterator();
      String href;
      BObixProxyExt ppe;

      while (it.hasNext())
      {
        href = (String)it.next();
        ppe = (BObixProxyExt)toUnsub.get(href);

        if (subscriptions.get(href) == ppe)
        {
          subs.addElement(new Uri(href));
        }
      }

      // Nothing matched, so the watch is not contacted.
      if (subs.size() == 0) return;

      Uri[] uris = new Uri[subs.size()]; subs.copyInto(uris);

      //stop watching the Points
      synchronized (mutexWatch)
      {
        if (watch != null)
        {
          try
          {
            // A failed remove is ignored; the hrefs leave subscriptions anyway, so further updates
            // for them are only logged by changed(Obj).
            watch.remove(uris);
          }
          catch (Exception x) {}
        }
      }

      //mark them as unsubscribed
      for (int i = uris.length; --i >= 0; )
      {
        subscriptions.remove(uris[i].get());
      }

      toUnsub = null;
      subs = null;
      uris = null;
    }

    if (sublog.isTraceOn()) System.out.println("pu-:" + subscribing + '\t' + pendingSubscribe.size() + '\t' + pendingUnsubscribe.size() + '\t' + subscriptions.size() + '\t' + thd());
  }

  /**
   * Uses one batch request while batching works; the first failure to create a batch sets
   * batchWorks false, and from then on this object writes each point separately.
   */
  protected void performWrite()
  {
    TreeMap toWrite = null;
    synchronized (mutexWrite)
    {
      if (pendingWrite.size() > 0)
      {
      	toWrite = pendingWrite;
        pendingWrite = new TreeMap();
      }
    }

    if (toWrite != null)
    {
      BatchIn batch = null;

      if (batchWorks)
      {
        try
        {
          batch = getObixClient().makeBatch();
        }
        catch (Exception e)
        {
          getLog().error(toPathString() + " batch failure",e);
          batchWorks = false;
        }
      }

      if (batch != null)
      {
        write(toWrite, batch);
      }
      else
      {
        write(toWrite);
      }

      toWrite = null;
    }
  }

  //
  // Requeues the point, the rest of the iteration and all current
  // subscriptions, and drops the watch so it gets recreated.
  //
  private final void retrySubscribe(BObixProxyExt pPt, Iterator iter)
  {
    // Called from performSubscribe while holding mutexWatch, and takes mutexSubscribe inside it,
    // matching the order in closed. Because pendingSubscribe ends non-empty, doSubscribe reposts
    // the action, which builds a new watch and re-adds everything; entries stay in subscriptions
    // and are overwritten when re-added.
    if (sublog.isTraceOn()) System.out.println("es+:" + subscribing + '\t' + pendingSubscribe.size() + '\t' + pendingUnsubscribe.size() + '\t' + subscriptions.size() + '\t' + watch + '\t' + thd());

    synchronized (mutexSubscribe)
    {
      pendingSubscribe.add(pPt);

      while (iter.hasNext())
      {
        pPt = (BObixProxyExt)iter.next();
        // Remaining points are marked pending so performSubscribe adds them again.
        pPt.setSubscription(BObixSubscription.pending);
        pendingSubscribe.add(pPt);
      }

      requeue(new ArrayList(subscriptions.values()));
    }

    synchronized (mutexWatch)
    {
      if (watch != null && watch.getSession() != null)
      {
        try { watch.delete(); } catch (Exception e) {}
      }

      watch = null;
      refreshTicket.cancel();
      refreshPeriod = 3600000L;
      setWatchUri("");
    }

    if (sublog.isTraceOn()) System.out.println("es-:" + subscribing + '\t' + pendingSubscribe.size() + '\t' + pendingUnsubscribe.size() + '\t' + subscriptions.size() + '\t' + thd());
  }

  private final void debug(Obj obj)
  {
  	// Each watch update is encoded to standard out only while debugWatch is set; encoding errors
  	// are ignored.
  	if (!getDebugWatch()) return;

    try
    {
      if (debugger == null) debugger = new ObixEncoder(System.out);
      System.out.println(toPathString() + " Points:");
      debugger.encode(obj);
      debugger.flush();
    }
    catch (Exception e) {}
  }
  boolean getSubDebug()
  {
    try
    {
      // subDebug is looked up by name as an optional property; anything other than a boolean
      // property reads as false.
      Property p = getProperty("subDebug");
      if (p != null && p.getType().is(BBoolean.TYPE))
      {
        return getBoolean(p);
      }
      return false;
    }
    catch (Exception x) { x.printStackTrace(); return false; }
  }
  private final void doDumpSubs(String tag, Collection c)
  {
    // Prints sizes without taking the locks, so values may be mid-change.
    System.out.println("pendingSubscribe:" + pendingSubscribe.size());
    System.out.println("pendingUnsubscribe:" + pendingUnsubscribe.size());
    System.out.println("pendingRead:" + pendingRead.size());
    System.out.println("pendingWrite:" + pendingWrite.size());
    System.out.println("subscriptions:" + subscriptions.size());
    if (c != null) System.out.println(tag + ':' + c.size());
  }
  private final void spy(SessionWatch w, SpyWriter out)
  {
    // Adds the watch's size, session, lease, poll period and poll timings to the spy page.
    out.prop("  w.size", w.size());
    out.prop("  w.session", w.getSession());
    out.prop("  w.watchObj", w.getWatchObj().getHref());
    out.prop("  w.lease", String.valueOf(w.getLease()));
    out.prop("  w.pollPeriod", String.valueOf(w.getPollPeriod()));
    out.prop("  w.lastAttempt", String.valueOf(w.lastPollAttempt()));
    out.prop("  w.lastSuccess", String.valueOf(w.lastPollSuccess()));
  }
  private final void write(TreeMap toWrite)
  {
    BObixProxyExt pPt = null;

    // One point failing does not stop the writes of the rest.
    for (Iterator it = toWrite.values().iterator(); it.hasNext(); )
    {
      try
      {
        pPt = (BObixProxyExt)it.next();
        pPt.performWrite();
      }
      catch (Exception e)
      {
        getLog().error("Write failed: " + pPt.toPathString(),e);
        pPt.writeFail(e.toString());
      }
    }
  }

  private final void write(TreeMap toWrite, BatchIn batch)
  {
    BObixProxyExt pPt = null;

    // Each point adds its write to the batch in href order.
    for (Iterator it = toWrite.values().iterator(); it.hasNext();)
    {
      pPt = (BObixProxyExt)it.next();
      pPt.batchWrite(batch);
    }

    pPt = null;

    Obj[] results;

    try
    {
      if (getObixClient().getDebugRequests()) batch.dump();

      List reply = batch.commit();

      if (getObixClient().getDebugResponses()) reply.dump();

      results = reply.list();
    }
    catch (Exception e)
    {
      // If the commit or its reply fails, every point in the batch fails with the same message.
      String err = e.toString();
      for (Iterator it = toWrite.values().iterator(); it.hasNext();)
      {
        pPt = (BObixProxyExt)it.next();
        pPt.writeFail(err);
      }
      pPt = null;
      return;
    }

    int n = results.length;

    Iterator it = toWrite.values().iterator();
    // Results are matched by position: the i-th result goes to the i-th point in the same href
    // order used to build the batch.
    for (int i = 0; i < n; i++)
    {
      pPt = (BObixProxyExt)it.next();
      pPt.batchWriteResult(results[i]);
    }
  }

  private final String thd()
  {
    // Thread name, used only in log and trace text.
    return Thread.currentThread().getName();
  }

  /**
   * Watch poll interval, 2000 ms by default; the watch's lease and poll period are derived from
   * it.
   */
  public static final Property watchInterval = newProperty(0, BRelTime.make(2000L), BFacets.make("showMilliseconds", BBoolean.TRUE));
  /**
   * Href of the current watch, empty while there is none.
   */
  public static final Property watchUri = newProperty(1, "", null);
  public static final Property debugWatch = newProperty(0, false, null);
  public static final Action forceUpdate = newAction(24, null);
  public static final Action read = newAction(20, null);
  public static final Action write = newAction(20, null);
  public static final Action subscribe = newAction(20, null);
  public static final Action refreshWatch = newAction(16, null);
  public static final Action getClient = newAction(4, null);
  public static final Action submitPointDiscoveryJob = newAction(4, null);
  public static final Type TYPE = Sys.loadType(BObixPointDeviceExt.class);

  // --- Flags
  private boolean attached = false;
  /**
   * Cleared when a batch cannot be created.
   */
  private boolean batchWorks = true;
  private ObixEncoder debugger = null;
  private Log log = null;
  /**
   * Each pending queue has its own lock; mutexWatch guards the watch field and its lifecycle.
   */
  private Object mutexRead = new Object();
  private Object mutexSubscribe = new Object();
  private Object mutexUnsubscribe = new Object();
  private Object mutexWrite = new Object();
  private Object mutexWatch = new Object();
  /**
   * Pending reads, unsubscribes and writes are keyed by href; pending subscribes form a set of
   * proxy extensions.
   */
  private TreeMap pendingRead = new TreeMap();
  private HashSet pendingSubscribe = new HashSet();
  private TreeMap pendingUnsubscribe = new TreeMap();
  private TreeMap pendingWrite = new TreeMap();
  /**
   * Re-entry guards for doRead and doSubscribe, set under mutexRead and mutexSubscribe.
   */
  private boolean reading = false;
  private boolean subscribing = false;
  // --- Diagnostices
  private int addsCount = 0;
  // --- Points subscriptions
  private SortedMap subscriptions = Collections.synchronizedSortedMap(new TreeMap());
  /**
   * The single server watch; replaced whenever it closes, loses its session or an add fails.
   */
  private SessionWatch watch = null;
  // --- Diagnostics
  private Log sublog = null;
  // --- Cached
  Clock.Ticket refreshTicket = Clock.expiredTicket;

  /**
   * Period of the refreshWatch ticket in ms; starts at one hour and is lowered through
   * updateRefreshPeriod.
   */
  private long refreshPeriod = 3600000L;


// === local constants ===
  static final Context verifyPtsSubsCx = new BasicContext()
    {
      // equals is identity, so each of these contexts equals only itself and can be told apart
      // from any other.
      public final boolean equals (Object o){ return (this == o);  }
      public final String toString(){ return "obixDriver:verifyPtsSubs";    }
    };

  static final Context verifyPtsWatchCx = new BasicContext()
    {
      public final boolean equals (Object o){ return (this == o);  }
      public final String toString(){ return "obixDriver:verifyPtsWatch";    }
    };

  static final Context forceCx = new BasicContext()
  {
    public final boolean equals (Object o){ return (this == o);  }
    public final String toString(){ return "obixDriver:force";    }
  };
  static final Context pollCx = new BasicContext()
    {
      public final boolean equals  (Object o){ return (this == o);  }
      public final String toString(){ return "obixDriver:poll";    }
    };

  static final Context readSubscribedCx = new BasicContext()
    {
      public final boolean equals  (Object o){ return (this == o);  }
      public final String toString(){ return "obixDriver:readSubscribed";    }
    };

  static final Context staleCx = new BasicContext()
    {
      public final boolean equals (Object o){ return (this == o);  }
      public final String toString(){ return "obixDriver:stale";    }
    };

  // percentage of stale we should schedule refresh
  public final static double REFRESH_SAFETY_FACTOR = 0.75;

}
