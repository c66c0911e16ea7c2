// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.discover.auto).
package com.tridium.ddf.discover.auto;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.BDdfNetwork;
import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.rsp.BIDdfDiscoverResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;
import com.tridium.ddf.identify.BDdfDeviceId;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfDiscoverParams;

import javax.baja.driver.BDeviceExt;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobLogItem;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfAutoDiscoveryJob walks its preferences from min to max through its host's communicator and
 * keeps what it finds in its "discovered" folder, where the managers read it. Discover parameters
 * are walked step by step, each step's discover requests sent (with the host device's id) and the
 * discovery objects of their responses listed; candidate device ids (min, and max when it names
 * another device) are pinged with their ping request, and those that answer are listed. A network
 * without a communicator of its own (its devices have theirs) talks through the communicator of a
 * new device of its device type, started for the job (not for a network in fatal fault, such as
 * one whose driver is not licensed).
 */
public class BDdfAutoDiscoveryJob
  extends BSimpleJob
{
  public static final Property discoveryPreferences = newProperty(0, new BDdfAutoDiscoveryPreferences(), null);
  public BDdfAutoDiscoveryPreferences getDiscoveryPreferences() { return (BDdfAutoDiscoveryPreferences)get(discoveryPreferences); }
  public void setDiscoveryPreferences(BDdfAutoDiscoveryPreferences v) { set(discoveryPreferences, v, null); }

  public static final Property discovered = newProperty(0, new BComponent(), null);
  public BComponent getDiscovered() { return (BComponent)get(discovered); }
  public void setDiscovered(BComponent v) { set(discovered, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfAutoDiscoveryJob.class);

  public BDdfAutoDiscoveryJob() {}

  public BDdfAutoDiscoveryJob(BIDdfDiscoveryHost host)
  {
    this.host = host;
  }

  /** What the job found, in order. */
  public BIDdfDiscoveryObject[] getDiscoveryObjects()
  {
    return getDiscovered().getChildren(BIDdfDiscoveryObject.class);
  }

  public void run(Context cx)
    throws Exception
  {
    BDdfIdParams min = getDiscoveryPreferences().getMin();
    BDdfIdParams max = getDiscoveryPreferences().getMax();
    BIDdfCommunicator comm = host.getDdfCommunicator();
    boolean own = comm == null && host instanceof BDdfNetwork;
    if (own)
    {
      if (((BDdfNetwork)host).isFatalFault()) throw new Exception("Not communicating: " + ((BDdfNetwork)host).getFaultCause());
      comm = ((BDdfDevice)((BDdfNetwork)host).getDeviceType().getInstance()).getDdfCommunicator();
      comm.startCommunicating();
    }
    try
    {
      if (min instanceof BIDdfDiscoverParams)
        walk((BIDdfDiscoverParams)min, max instanceof BIDdfDiscoverParams ? (BIDdfDiscoverParams)max : null, comm, cx);
      else if (min instanceof BDdfDeviceId)
      {
        ping((BDdfDeviceId)min, comm);
        if (max instanceof BDdfDeviceId && !max.equivalent(min)) ping((BDdfDeviceId)max, comm);
      }
    }
    finally
    {
      if (own) comm.stopCommunicating();
    }
    log().add(new JobLogItem(JobLogItem.MESSAGE, "Found " + getDiscoveryObjects().length, (String)null));
  }

  private void walk(BIDdfDiscoverParams p, BIDdfDiscoverParams last, BIDdfCommunicator comm, Context cx)
    throws Exception
  {
    BDdfIdParams deviceId = hostDeviceId();
    while (true)
    {
      Type[] types = p.getDiscoverRequestTypes();
      if (types == null) types = new Type[] { p.getDiscoverRequestType() };
      for (int i = 0; i < types.length; ++i)
      {
        BIDdfRequest req = (BIDdfRequest)types[i].getInstance();
        if (deviceId != null) req.setDeviceId((BDdfIdParams)deviceId.newCopy());
        if (req instanceof BIDdfDiscoverRequest) ((BIDdfDiscoverRequest)req).setDiscoverParameters(p);
        BIDdfResponse rsp = comm.communicateSync(req);
        if (rsp instanceof BIDdfDiscoverResponse) found(((BIDdfDiscoverResponse)rsp).parseDiscoveryObjects(cx));
        heartbeat();
      }
      BIDdfDiscoverParams next = p.getNext();
      if (next == null || !next.isAfter(p) || (last != null && next.isAfter(last))) return;
      p = next;
    }
  }

  /** Lists the candidate when it answers its ping. */
  private void ping(BDdfDeviceId candidate, BIDdfCommunicator comm)
    throws Exception
  {
    Type t = candidate.getPingRequestType();
    if (t == null) return;
    BIDdfRequest req = (BIDdfRequest)t.getInstance();
    req.setDeviceId((BDdfIdParams)candidate.newCopy());
    if (comm.communicateSync(req) != null) found(new BIDdfDiscoveryObject[] { (BIDdfDiscoveryObject)candidate.newCopy() });
  }

  private void found(BIDdfDiscoveryObject[] objects)
  {
    for (int i = 0; objects != null && i < objects.length; ++i)
      getDiscovered().add("d" + getDiscovered().getSlotCount(), (BValue)objects[i]);
  }

  /** The id of the device the host belongs to, or null. */
  private BDdfIdParams hostDeviceId()
  {
    Object d = host instanceof BDeviceExt ? ((BDeviceExt)host).getDevice() : host;
    return d instanceof BDdfDevice ? ((BDdfDevice)d).getDeviceId() : null;
  }

  private BIDdfDiscoveryHost host;
}
