// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.defaultComm).
package com.tridium.ddf.comm.defaultComm;

import java.util.ArrayList;
import java.util.LinkedList;

import com.tridium.ddf.comm.BIDdfCommunicating;
import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.rsp.BIDdfMultiFrameResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.log.Log;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfCommunicator talks to devices through its transmitter, receiver and transaction manager
 * (the slots "transmitter", "receiver" and "transactionManager" that its kind declares): requests
 * wait in a queue and go out one after the other on the communicator's thread, as its transaction
 * manager allows; each frame the receiver passes on goes to the outstanding request it matches,
 * which makes its response of it; a request not answered within the response timeout is sent
 * again while the transmitter's retries last, and is then timed out. It starts communicating once
 * its children have started, and stops with itself.
 */
public class BDdfCommunicator
  extends BComponent
  implements BIDdfCommunicator
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfCommunicator.class);

  public BDdfTransmitter getTransmitter() { return (BDdfTransmitter)get("transmitter"); }

  public BDdfReceiver getReceiver() { return (BDdfReceiver)get("receiver"); }

  /** The transaction manager slot, else one transaction at a time. */
  public BDdfTransactionMgr getTransactionManager()
  {
    Object v = get("transactionManager");
    return v instanceof BDdfTransactionMgr ? (BDdfTransactionMgr)v : single;
  }

  public Log getLog() { return Log.getLog("ddf." + (getParent() == null ? getName() : getParent().getName())); }

  /** True to trace frames as text rather than hex. */
  public boolean traceText() { return false; }

  /** The network or device this communicator talks for. */
  public BIDdfCommunicating getDdfCommunicatingParent()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BIDdfCommunicating) return (BIDdfCommunicating)p;
    return null;
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void descendantsStarted()
    throws Exception
  {
    super.descendantsStarted();
    startCommunicating();
  }

  public void stopped()
    throws Exception
  {
    stopCommunicating();
    super.stopped();
  }

  /** Opens the transport (kinds of communicator say how). */
  public void communicatorStarted()
    throws Exception
  {
  }

  /** Closes the transport. */
  public void communicatorStopped()
    throws Exception
  {
  }

  public synchronized void startCommunicating()
  {
    if (thread != null) return;
    BComplex p = getParent();
    while (p != null && !(p instanceof BDeviceNetwork)) p = p.getParent();
    if (p != null && ((BDeviceNetwork)p).isFatalFault())
    {
      getLog().error("Not communicating: " + ((BDeviceNetwork)p).getFaultCause());
      return;
    }
    try
    {
      communicatorStarted();
    }
    catch (Exception e)
    {
      getLog().error("Cannot start communicating: " + e);
      return;
    }
    BDdfReceiver r = getReceiver();
    if (r != null) r.startReceiver();
    Thread t = new Thread("DdfCommunicator:" + getLog().getLogName())
    {
      public void run() { loop(this); }
    };
    t.setDaemon(true);
    thread = t;
    t.start();
  }

  public synchronized void stopCommunicating()
  {
    if (thread == null) return;
    thread = null;
    BDdfReceiver r = getReceiver();
    if (r != null) r.stopReceiver();
    ArrayList<Transaction> left = new ArrayList<>();
    BDdfTransactionMgr mgr = getTransactionManager();
    synchronized (lock)
    {
      left.addAll(queue);
      queue.clear();
      synchronized (mgr.outstanding) { left.addAll(mgr.outstanding); mgr.outstanding.clear(); }
      lock.notifyAll();
    }
    for (Transaction t : left) fail(t, new DdfResponseException("Stopped communicating"));
    try { communicatorStopped(); }
    catch (Exception e) { getLog().error("Cannot stop communicating: " + e); }
  }

  public boolean isCommunicating() { return thread != null; }

////////////////////////////////////////////////////////////////
// Requests
////////////////////////////////////////////////////////////////

  public void communicate(BIDdfRequest request)
  {
    enqueue(request);
  }

  public BIDdfResponse communicateSync(BIDdfRequest request)
  {
    Transaction t = enqueue(request);
    if (t == null) return null;
    try { return t.await(); }
    catch (InterruptedException e) { return null; }
  }

  private Transaction enqueue(BIDdfRequest request)
  {
    Transaction t = new Transaction(request);
    synchronized (lock)
    {
      if (thread != null)
      {
        queue.add(t);
        lock.notifyAll();
        return t;
      }
    }
    fail(t, new DdfResponseException("Not communicating"));
    return null;
  }

  /** Sends what may go, times out what is overdue, on the communicator's thread. */
  private void loop(Thread me)
  {
    while (thread == me)
    {
      BDdfTransactionMgr mgr = getTransactionManager();
      BDdfTransmitter tx = getTransmitter();
      ArrayList<Transaction> timedOut = new ArrayList<>();
      Transaction send = null;
      synchronized (lock)
      {
        long now = Clock.ticks();
        long wait = 200;
        synchronized (mgr.outstanding)
        {
          for (int i = mgr.outstanding.size() - 1; i >= 0; --i)
          {
            Transaction t = mgr.outstanding.get(i);
            if (t.due > now) { wait = Math.min(wait, t.due - now); continue; }
            mgr.outstanding.remove(i);
            if (t.sent <= tx.getMaxRetryCount()) queue.addFirst(t);
            else timedOut.add(t);
          }
          if (timedOut.isEmpty() && !queue.isEmpty() && mgr.mayTransmit(mgr.outstanding.size()))
          {
            send = queue.removeFirst();
            send.sent++;
            send.due = now + mgr.getResponseTimeout().getMillis();
            mgr.outstanding.add(send);
          }
        }
        if (send == null && timedOut.isEmpty())
        {
          try { lock.wait(Math.max(1, wait)); }
          catch (InterruptedException e) { return; }
        }
      }
      for (Transaction t : timedOut)
      {
        try { t.request.processTimeout(); }
        catch (RuntimeException e) { getLog().error("Timeout of " + t.request, e); }
        t.done(null);
      }
      if (send != null) transmit(mgr, tx, send);
    }
  }

  private void transmit(BDdfTransactionMgr mgr, BDdfTransmitter tx, Transaction t)
  {
    try
    {
      if (getLog().isTraceOn()) trace("TX", t.request.toByteArray());
      tx.forceTransmit(t.request);
    }
    catch (Exception e)
    {
      if (remove(mgr, t)) fail(t, new DdfResponseException("Cannot transmit: " + e, e));
    }
  }

  /**
   * A frame the receiver passed on: the outstanding request it answers makes its response of it
   * (a multi-frame response that is not complete keeps it outstanding).
   */
  public void frameReceived(IDdfDataFrame frame, Object tag)
  {
    if (getLog().isTraceOn()) trace("RX", frame.getFrameBytes());
    BDdfTransactionMgr mgr = getTransactionManager();
    Transaction t = mgr.match(tag);
    if (t == null)
    {
      getLog().trace("A frame answers no request outstanding");
      return;
    }
    BIDdfResponse rsp;
    try
    {
      rsp = t.request.processReceive(frame);
    }
    catch (Exception e)
    {
      if (remove(mgr, t)) fail(t, e instanceof DdfResponseException ? (DdfResponseException)e : new DdfResponseException(e.toString(), e));
      return;
    }
    if (rsp instanceof BIDdfMultiFrameResponse && !((BIDdfMultiFrameResponse)rsp).isComplete())
    {
      t.due = Clock.ticks() + mgr.getResponseTimeout().getMillis();
      return;
    }
    if (!remove(mgr, t)) return;
    try { t.request.processResponse(rsp); }
    catch (RuntimeException e) { getLog().error("Response of " + t.request, e); }
    t.done(rsp);
  }

  /** Takes the transaction out of the outstanding ones; false when it was not outstanding. */
  private boolean remove(BDdfTransactionMgr mgr, Transaction t)
  {
    synchronized (lock)
    {
      boolean was;
      synchronized (mgr.outstanding) { was = mgr.outstanding.remove(t); }
      lock.notifyAll();
      return was;
    }
  }

  private void fail(Transaction t, DdfResponseException e)
  {
    try { t.request.processErrorResponse(e); }
    catch (RuntimeException x) { getLog().error("Error of " + t.request, x); }
    t.done(null);
  }

  private void trace(String what, byte[] bytes)
  {
    if (bytes == null) return;
    getLog().trace(what + ": " + (traceText() ? new String(bytes) : ByteArrayUtil.toHexString(bytes)));
  }

  private final Object lock = new Object();
  private final LinkedList<Transaction> queue = new LinkedList<>();
  private final BDdfTransactionMgr single = new BDdfTransactionMgr();
  private volatile Thread thread;
}
