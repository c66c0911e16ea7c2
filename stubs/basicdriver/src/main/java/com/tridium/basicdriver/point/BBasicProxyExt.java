// Stands in for a part this project does not ship (com.tridium.basicdriver.point).
package com.tridium.basicdriver.point;

import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.util.BIBasicPollable;
import com.tridium.basicdriver.util.BasicWriteAsyncRequest;

import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBasicProxyExt is the proxy of a basic driver: polled by its network's poll
 * scheduler while the point is subscribed (poll reads the device), written
 * on the network's write worker (doWrite).
 */
public abstract class BBasicProxyExt
  extends BProxyExt
  implements BIBasicPollable
{
  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicProxyExt.class);

  public BBasicNetwork getBasicNetwork() { return (BBasicNetwork)getNetwork(); }

  public void readSubscribed(Context cx) { getBasicNetwork().getPollScheduler().subscribe(this); }

  public void readUnsubscribed(Context cx) { getBasicNetwork().getPollScheduler().unsubscribe(this); }

  /** Post the write of writeValue to the network's write worker. */
  public boolean write(Context cx)
  {
    getBasicNetwork().postWrite(new BasicWriteAsyncRequest(this, getWriteValue()));
    return true;
  }

  /**
   * The write of the value (on the write worker): subclasses send it to the
   * device and then call this, which records it with writeOk.
   */
  public void doWrite(BStatusValue value)
    throws Exception
  {
    writeOk(value);
  }
}
