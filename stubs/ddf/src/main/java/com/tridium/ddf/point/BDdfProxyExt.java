// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.point).
package com.tridium.ddf.point;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.BDdfNetwork;
import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfReadRequest;
import com.tridium.ddf.comm.req.BIDdfWriteRequest;
import com.tridium.ddf.comm.req.IDdfReadable;
import com.tridium.ddf.comm.req.IDdfWritable;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BDdfReadParams;
import com.tridium.ddf.identify.BIDdfWriteParams;

import javax.baja.driver.BDevice;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.driver.util.BIPollable;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfProxyExt is the proxy extension of a developer driver's point. Its read parameters (its
 * "readParameters" slot, a BDdfReadParams) name the read request its poll sends, with itself as the
 * readable; its write parameters ("writeParameters", a BIDdfWriteParams) the write request a write
 * of the point sends, with itself as the writable. A proxy that is pollable is polled by its
 * network's poll scheduler while its point is subscribed.
 */
public abstract class BDdfProxyExt
  extends BProxyExt
  implements IDdfReadable, IDdfWritable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfProxyExt.class);

  public BDdfIdParams getReadParameters() { return params("readParameters"); }

  public BDdfIdParams getWriteParameters() { return params("writeParameters"); }

  private BDdfIdParams params(String name)
  {
    BValue v = get(name);
    return v instanceof BDdfIdParams ? (BDdfIdParams)v : null;
  }

  public BIDdfCommunicator getDdfCommunicator()
  {
    BDevice d = getDevice();
    return d instanceof BDdfDevice ? ((BDdfDevice)d).getDdfCommunicator() : null;
  }

  public BReadWriteMode getMode()
  {
    return getWriteParameters() instanceof BIDdfWriteParams ? BReadWriteMode.readWrite : BReadWriteMode.readonly;
  }

  public void started()
    throws Exception
  {
    super.started();
    proxyExtStarted();
  }

  /** The proxy has started (drivers add to it). */
  public void proxyExtStarted() {}

  public void readSubscribed(Context cx)
  {
    BDdfNetwork n = getNetwork() instanceof BDdfNetwork ? (BDdfNetwork)getNetwork() : null;
    if (n != null && this instanceof BIPollable) n.getPollScheduler().subscribe((BIPollable)this);
  }

  public void readUnsubscribed(Context cx)
  {
    BDdfNetwork n = getNetwork() instanceof BDdfNetwork ? (BDdfNetwork)getNetwork() : null;
    if (n != null && this instanceof BIPollable) n.getPollScheduler().unsubscribe((BIPollable)this);
  }

  /** Sends the read request of the read parameters and waits for its outcome. */
  public void doPoll()
  {
    BDdfIdParams p = getReadParameters();
    BDdfDevice d = getDevice() instanceof BDdfDevice ? (BDdfDevice)getDevice() : null;
    if (!(p instanceof BDdfReadParams) || d == null) return;
    BIDdfReadRequest req = (BIDdfReadRequest)((BDdfReadParams)p).getReadRequestType().getInstance();
    req.setDeviceId((BDdfIdParams)d.getDeviceId().newCopy());
    req.setReadParameters((BDdfIdParams)p.newCopy());
    req.setReadableSource(new IDdfReadable[] { this });
    DdfRequestUtil.communicateSync(d.getDdfCommunicator(), req);
  }

  public boolean write(Context cx)
  {
    doWrite(getWriteValue());
    return true;
  }

  /** Sends the write request of the write parameters for the value (taken as the write value). */
  public void doWrite(BStatusValue value)
  {
    BDdfIdParams p = getWriteParameters();
    BDdfDevice d = getDevice() instanceof BDdfDevice ? (BDdfDevice)getDevice() : null;
    if (!(p instanceof BIDdfWriteParams) || d == null) { writeFail("Not writable"); return; }
    BIDdfWriteRequest req = (BIDdfWriteRequest)((BIDdfWriteParams)p).getWriteRequestType().getInstance();
    req.setDeviceId((BDdfIdParams)d.getDeviceId().newCopy());
    req.setWriteParameters((BDdfIdParams)p.newCopy());
    req.setWritableSource(new IDdfWritable[] { this });
    d.getDdfCommunicator().communicate(req);
  }
}
