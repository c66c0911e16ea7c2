// Stands in for a part this project does not ship (com.tridium.basicdriver).
package com.tridium.basicdriver;

import com.tridium.basicdriver.comm.Comm;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.util.BBasicCoalescingWorker;
import com.tridium.basicdriver.util.BBasicPollScheduler;
import com.tridium.basicdriver.util.BBasicWorker;
import com.tridium.basicdriver.util.BasicWriteAsyncRequest;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * BBasicNetwork is the network of a basic driver: its Comm (made by makeComm,
 * opened while the network runs) exchanges the messages; its worker runs
 * asynchronous requests, its write worker the writes of its proxies, its
 * poll scheduler polls them.
 */
public abstract class BBasicNetwork
  extends BDeviceNetwork
{
  public static final Property worker = newProperty(Flags.HIDDEN, new BBasicWorker(), null);
  public BBasicWorker getWorker() { return (BBasicWorker)get(worker); }
  public void setWorker(BBasicWorker v) { set(worker, v, null); }

  public static final Property writeWorker = newProperty(Flags.HIDDEN, new BBasicCoalescingWorker(), null);
  public BBasicCoalescingWorker getWriteWorker() { return (BBasicCoalescingWorker)get(writeWorker); }
  public void setWriteWorker(BBasicCoalescingWorker v) { set(writeWorker, v, null); }

  public static final Property pollScheduler = newProperty(0, new BBasicPollScheduler(), null);
  public BBasicPollScheduler getPollScheduler() { return (BBasicPollScheduler)get(pollScheduler); }
  public void setPollScheduler(BBasicPollScheduler v) { set(pollScheduler, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicNetwork.class);

  /** The Comm of the driver's protocol and link (serial or TCP). */
  protected abstract Comm makeComm();

  public Comm getComm() { return comm; }

  /** Send the message and return its response (null when none is expected). */
  public Message sendRequest(Message m)
    throws Exception
  {
    return comm.transmit(m);
  }

  public IFuture postAsync(Runnable r) { return getWorker().post(r); }

  public IFuture postWrite(BasicWriteAsyncRequest r) { return getWriteWorker().post(r); }

  /** Open the Comm; a failure to open is a configuration fault. */
  public void started()
    throws Exception
  {
    super.started();
    comm = makeComm();
    try
    {
      comm.start();
      configOk();
    }
    catch (Exception e)
    {
      configFail("Cannot open communications: " + e.getMessage());
    }
  }

  public void stopped()
    throws Exception
  {
    if (comm != null) comm.stop();
    super.stopped();
  }

  private Comm comm;
}
