// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf).
package com.tridium.ddf;

import com.tridium.ddf.comm.BIDdfCommunicating;
import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfPingRequest;
import com.tridium.ddf.comm.req.IDdfPingable;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;
import com.tridium.ddf.identify.BDdfDeviceId;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.loadable.BDownloadParameters;
import javax.baja.driver.loadable.BUploadParameters;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * BDdfDevice is a device of a developer driver, identified by its device id. It talks through its
 * own communicator (its "communicator" slot) or that of the nearest network or device above it
 * that has one; it is pinged with the ping request of its device id (none: it counts as up).
 */
public abstract class BDdfDevice
  extends BDevice
  implements IDdfPingable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDevice.class);

  public Type getNetworkType() { return BDdfNetwork.TYPE; }

  public abstract BDdfIdParams getDeviceId();

  public abstract void setDeviceId(BDdfIdParams id);

  public BIDdfCommunicator getDdfCommunicator()
  {
    BValue v = get("communicator");
    if (v instanceof BIDdfCommunicator) return (BIDdfCommunicator)v;
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BIDdfCommunicating) return ((BIDdfCommunicating)p).getDdfCommunicator();
    return null;
  }

  /** Runs r on the network's thread. */
  public IFuture postAsync(Runnable r)
  {
    BDeviceNetwork n = getNetwork();
    if (n instanceof BDdfNetwork) return ((BDdfNetwork)n).postAsync(r);
    r.run();
    return null;
  }

  /** The ping request of the device id, for this device (null: no ping). */
  public BIDdfPingRequest makePingRequest()
  {
    BDdfIdParams id = getDeviceId();
    Type t = id instanceof BDdfDeviceId ? ((BDdfDeviceId)id).getPingRequestType() : null;
    if (t == null) return null;
    BIDdfPingRequest req = (BIDdfPingRequest)t.getInstance();
    req.setDeviceId((BDdfIdParams)id.newCopy());
    req.setPingableSource(new IDdfPingable[] { this });
    return req;
  }

  /**
   * The upload and download of the drivers that declare those actions (their action methods): a
   * developer driver device loads nothing of its own, its components poll and write; a driver
   * that loads overrides the do methods.
   */
  public void upload(BUploadParameters p) { invoke(getAction("upload"), p, null); }
  public void doUpload(BUploadParameters p, Context cx) throws Exception {}
  public void download(BDownloadParameters p) { invoke(getAction("download"), p, null); }
  public void doDownload(BDownloadParameters p, Context cx) throws Exception {}

  public void doPing()
    throws Exception
  {
    BIDdfPingRequest req = makePingRequest();
    BIDdfCommunicator comm = getDdfCommunicator();
    if (req == null) pingOk();
    else if (comm == null) pingFail("No communicator");
    else DdfRequestUtil.communicateSync(comm, req);
  }
}
