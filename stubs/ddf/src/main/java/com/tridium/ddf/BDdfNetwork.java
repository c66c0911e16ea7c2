// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf).
package com.tridium.ddf;

import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.discover.auto.BDdfDeviceDiscoveryPreferences;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BDdfNetwork is the network of a developer driver: it discovers its devices (the device manager's
 * discovery, through its discovery preferences), polls its proxy points through its poll
 * scheduler and runs work posted to it on a thread of its own. The licence feature its driver
 * names is checked as it starts (BDeviceNetwork): unlicensed, it is fatally faulted and does not
 * communicate.
 */
public abstract class BDdfNetwork
  extends BDeviceNetwork
  implements BIDdfDiscoveryHost
{
  public static final Property discoveryPreferences = newProperty(0, new BDdfDeviceDiscoveryPreferences(), null);
  public BDdfDiscoveryPreferences getDiscoveryPreferences() { return (BDdfDiscoveryPreferences)get(discoveryPreferences); }
  public void setDiscoveryPreferences(BDdfDiscoveryPreferences v) { set(discoveryPreferences, v, null); }

  public static final Property pollScheduler = newProperty(0, new BDdfPollScheduler(), null);
  public BDdfPollScheduler getPollScheduler() { return (BDdfPollScheduler)get(pollScheduler); }
  public void setPollScheduler(BDdfPollScheduler v) { set(pollScheduler, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfNetwork.class);

  /** The communicator of the network (its "communicator" slot), or null: its devices have theirs. */
  public BIDdfCommunicator getDdfCommunicator()
  {
    BValue v = get("communicator");
    return v instanceof BIDdfCommunicator ? (BIDdfCommunicator)v : null;
  }

  public BFolder getDiscoveryFolder() { return null; }

  /** The worker of the network (its "backgroundProcessor" slot), or null. */
  public BDdfWorker getBackgroundProcessor()
  {
    BValue v = get("backgroundProcessor");
    return v instanceof BDdfWorker ? (BDdfWorker)v : null;
  }

  public void started()
    throws Exception
  {
    super.started();
    worker = new Worker(queue = new Queue());
    worker.start("DdfNetwork:" + getName());
  }

  public void stopped()
    throws Exception
  {
    if (worker != null) worker.stop();
    worker = null;
    super.stopped();
  }

  /** Runs r on the network's thread (at once while the network is not running). */
  public IFuture postAsync(Runnable r)
  {
    if (worker == null) r.run();
    else queue.enqueue(r);
    return null;
  }

  private Worker worker;
  private Queue queue;
}
