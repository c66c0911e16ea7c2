package com.tridium.nd.point;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.EngageTimeoutException;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.point.BSubscriptionState;
import com.tridium.nv.point.INiagaraProxyExt;

import java.util.ArrayList;

import javax.baja.net.NotConnectedException;
import javax.baja.util.ICoalesceable;

/**
 * The ClientWorker manages various operations for the point protocol
 * to a specific station connection.
 *
 */
public class ClientWorker
  implements Runnable, ICoalesceable, BFoxClientConnection.Interest
{

////////////////////////////////////////////////////////////////
// Object Virtuals
////////////////////////////////////////////////////////////////

  public final int hashCode() { return super.hashCode(); }
  /**
   * Identity equality matches Object.hashCode and makes each worker its own coalesce key.
   */
  public final boolean equals(Object o) { boolean same = false; if (this==o) same = true; return same; }  //identity only

  public final String toString()
  {
    // Falls back to the point extension's name when the station name cannot be read.
    try { return station.getName() + ":Client Worker"; }
    catch(Exception e) { return points.toString(); }
  }

////////////////////////////////////////////////////////////////
// Work
////////////////////////////////////////////////////////////////
  public final static int WORKER_SLEEP = 1000;

  /**
   * Start this worker as registered.
   */
  public void start()
  {
    BNiagaraNetwork network = station.getNiagaraNetwork();
    if (network != null)
    {
      // Registered with a 1000 ms WORKER_SLEEP; without a network the worker is never scheduled.
      network.getWorkers().register(this, WORKER_SLEEP);
    }
  }

  /**
   * Kill this worker removing its registration and
   * disengaging from the connection if connected.
   */
  public void kill()
  {
    BNiagaraNetwork network = station.getNiagaraNetwork();
    if (network != null)
    {
      network.getWorkers().unregister(this);
    }
    // Disengage even if the network is gone, so the connection is not held by this worker.
    connection.disengage(this);
  }

  /**
   * Worker callback enters here.
   */
  public void run()
  {
    try
    {
      workIt();
    }
    catch(InterruptedException e) {}
    catch(EngageTimeoutException e)
    {
      // An engage timeout is treated as routine and only traced.
      log.trace("EngageTimeoutException");
    }
    catch(Throwable e)
    {
      log.error("Error workIt()", e);
    }
  }

  /**
   * Try to do work.  If any proxies are picked, engage the
   * connection and send the batches; if the engage fails,
   * disengage and give up for this cycle.  If nothing is
   * picked, disengage from the connection.
   */
  public void workIt()
    throws Exception
  {
    //The reusable batches
    toSub.clear();
    // The batches are reused every cycle, so they must be emptied before picking.
    toUnsub.clear();

    //Pick entries to send.
    if (pick())
    {
      //We need to engage to send
      try
      {
        // The connection is engaged only when pick() found work.
        connection.engageNoRetry(this, connection.getRetryPeriod().getMillis(), true);
      }
      catch(Exception e)
      {
        // On a failed engage, release any partial engage and end this cycle; the picked proxies
        // keep their pending or sending state and are picked again next time.
        try { connection.disengage(this); } catch(Exception ignore) {}
        return;
      }

      //Send the batches - both the subscribe and unsubscribe
      //can throw NotConnected.
      try
      {
        sendSub();
        sendUnsub();
        sendStopped();
      }
      catch (NotConnectedException e)
      {
        // Expected when the link drops mid-send; the proxies are retried on a later cycle.
        log.trace("NotConnectedException");
      }
      catch (Exception e)
      {
        log.error("Sending batches", e);
      }
    }
    else
    {
      //If we are engaged, then it is meaningless so disengage.
      connection.disengage(this);
    }
  }

////////////////////////////////////////////////////////////////
// Pick State Machine
////////////////////////////////////////////////////////////////

  /**
   * Pick the proxies to work by their subscription state
   * while holding the state lock.  Returns true if any
   * proxy was picked.
   */
  private final boolean pick()
  {
    // Subscription states change only while this lock is held, so no other thread can move a proxy
    // between the state read and the batch choice.
    synchronized(points.stateLock)
    {
      boolean picked = false;

      //synchronously work up all proxies
      INiagaraProxyExt[] pxs = points.getProxyExtensions();
      for(int i=0; i<pxs.length; i++)
      {
        // No early exit: every proxy must be visited so unsubscribed ones are moved to
        // pendingSubscribe.
        if (pick(pxs[i]))
        {
          picked = true;
          //keep running to prepare the subscriptionState
        }
      }
      return picked;
    }
  }

  /**
   * Pick the batch for this entry based on the entry's
   * state.
   */
  private final boolean pick(INiagaraProxyExt px)
  {
    //entry state
    BSubscriptionState s = px.getSubscriptionState();
    if (s == BSubscriptionState.unsubscribed)
    {
      // An unsubscribed proxy is only started when its point wants data, it is enabled, and the
      // connection is up.
      if (!px.isPointSubscribed() || px.isDisabled() || !connection.isConnected())
      {
        return false; // do nothing
      }
      else
      {
        // pick it for pending subscribe
        px.pendingSubscribe();
      }
    }

    // proxyError is terminal here, and such a proxy does not keep the connection engaged.
    if (s == BSubscriptionState.proxyError) return false; //state is stuck here

    //pick batches
    if (s == BSubscriptionState.pendingSubscribe ||
        s == BSubscriptionState.sendingSubscribe)
      toSub.add(px);
    if (s == BSubscriptionState.pendingUnsubscribe ||
        s == BSubscriptionState.sendingUnsubscribe)
      toUnsub.add(px);
    // True even for subscribed proxies with nothing to send, so the connection stays engaged while
    // any point is subscribed; only when nothing is picked does workIt disengage.
    return true;
  }

  /**
   * Send the subscribe batch.  The subscriptionState of
   * the proxies is changed while holding the state lock
   * and after checking the connection.
   */
  private final void sendSub()
    throws Exception
  {
    //build subscribe batch
    if (toSub.size() == 0) return;

    // A lost connection leaves the states untouched for a retry, while any other failure resets
    // the batch to unsubscribed.
    try
    {
      synchronized(points.stateLock)
      {
        //check the connection to avoid dangling sends
        if (!connection.isConnected()) throw new NotConnectedException();

        //change state for sending
        for(int i=0; i<toSub.size(); i++)
        {
          INiagaraProxyExt px = (INiagaraProxyExt)toSub.get(i);
          // Proxies left in sendingSubscribe by an earlier cycle are not moved again.
          if (px.getSubscriptionState() != BSubscriptionState.sendingSubscribe)
            px.sendingSubscribe();
        }

      }
    }
    catch(NotConnectedException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      synchronized(points.stateLock)
      {
        for(int i=0; i<toSub.size(); i++)
          ((INiagaraProxyExt)toSub.get(i)).setSubscriptionState(BSubscriptionState.unsubscribed);
      }
      throw e;
    }

    //send subscribe batch
    Exception e = null;
    try
    {
      // The network call runs outside stateLock so picking and state changes are not blocked while
      // waiting for the reply.
      channel.subscribe(toSub);
    }
    catch(Exception ex)
    {
      synchronized(points.stateLock)
      {
        for(int i=0; i<toSub.size(); i++)
          ((INiagaraProxyExt)toSub.get(i)).setSubscriptionState(BSubscriptionState.unsubscribed);
      }
      // Resetting to unsubscribed lets pick() start these proxies again if their points are still
      // wanted.
      throw ex;
    }

    //handle response for each entry
    synchronized(points.stateLock)
    {
      //check the connection to avoid dangling sends
      if (!connection.isConnected()) throw new NotConnectedException();

      //handle sent subscribe for each proxy
      for(int i=0; i<toSub.size(); i++)
      {
        // Every proxy is advanced even if one fails; only the last failure is rethrown.
        try
        {
          ((INiagaraProxyExt)toSub.get(i)).sentSubscribe();
        }
        catch(Exception te) { e = te; }
      }
    }
    if (e != null) throw e;
  }

  /**
   * Send the unsubscribe batch.  The subscriptionState of
   * the proxies is changed while holding the state lock
   * and after checking the connection.
   */
  private final void sendUnsub()
    throws Exception
  {
    //check for empty batch
    if (toUnsub.size() == 0) return;

    //change state for sending
    synchronized(points.stateLock)
    {
      //check the connection to avoid dangling sends
      if (!connection.isConnected()) throw new NotConnectedException();

      //handle unsubscribe for each proxy
      for(int i=0; i<toUnsub.size(); i++)
      {
        INiagaraProxyExt px = (INiagaraProxyExt)toUnsub.get(i);
        if (px.getSubscriptionState() != BSubscriptionState.sendingUnsubscribe)
          px.sendingUnsubscribe();
      }
    }

    //send unsubscribe batch
    channel.unsubscribe(toUnsub);

    //handle response for each entry
    Exception e = null;
    synchronized(points.stateLock)
    {
      //check the connection to avoid dangling sends
      if (!connection.isConnected()) throw new NotConnectedException();

      //handle sent unsubscribe for each proxy
      for(int i=0; i<toUnsub.size(); i++)
      {
        try
        {
          ((INiagaraProxyExt)toUnsub.get(i)).sentUnsubscribe();
        }
        catch(Exception te) { e = te; }
      }
    }
    if (e != null) throw e;
  }

  /**
   * Send the unsubscribe batch for the message ids
   * of proxies that were stopped.
   */
  private final void sendStopped()
    throws Exception
  {
    //check for empty batch
    if (stopped.size() == 0) return;

    //Batch the notifications behind this lock.
    ArrayList curStopped;
    // Swap in a fresh list so that calls to stopped() during the send go to the next batch.
    synchronized(stoppedLock)
    {
      //swap the currentStopped bathc
      curStopped = stopped;
      stopped = new ArrayList();
    }

    channel.unsubscribe(curStopped);
  }

  public void stopped(INiagaraProxyExt px)
  {
    // Only a proxy that left the unsubscribed state can have a server entry to remove.
    if (px.getSubscriptionState() != BSubscriptionState.unsubscribed)
    {
      //Add to the currentStopped bathc
      synchronized(stoppedLock)
      {
        // Stored as an Integer, which BPointChannel.unsubscribe takes as a bare message id.
        stopped.add(new Integer(px.getMessageId()));
      }
    }
  }

////////////////////////////////////////////////////////////////
// ICoalesceable
////////////////////////////////////////////////////////////////

  public Object getCoalesceKey() { return this; }

  /**
   * Keep the instance already queued; since the key is this, only the same worker ever coalesces.
   */
  public ICoalesceable coalesce(ICoalesceable old) { return old; }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  ClientWorker(BNiagaraPointDeviceExt points)
  {
    this.initFields();
    this.points = points;
    this.station = (BNiagaraStation)points.getDevice();
    this.connection = station.getClientConnection();
    // Looked up by the name the channel passes to its constructor, "point".
    this.channel = (BPointChannel)connection.getChannels().get("point", BPointChannel.TYPE);
    this.log = channel.log;
  }

  /**
   * Initialize the batches and the stopped lock.
   */
  private final void initFields()
  {
    toSub = new ArrayList();
    toUnsub = new ArrayList();
    stoppedLock = new Object();
    stopped = new ArrayList();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final FoxLog log;
  private final BNiagaraPointDeviceExt points;
  private final BNiagaraStation station;
  private final BFoxClientConnection connection;
  private final BPointChannel channel;

  private ArrayList toSub;
  private ArrayList toUnsub;
  private Object stoppedLock;
  private ArrayList stopped;

}
