// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.defaultComm).
package com.tridium.ddf.comm.defaultComm;

import java.util.ArrayList;

import com.tridium.ddf.comm.req.BIDdfRequest;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfTransactionMgr keeps the requests a communicator sent and waits for: a request whose
 * response is not in within responseTimeout is sent again while its transmitter's retries last,
 * then timed out. It says how many may be outstanding at once and which one a frame answers (by
 * default the first whose tag is the frame's, a null tag matching any).
 */
public class BDdfTransactionMgr
  extends BComponent
{
  public static final Property responseTimeout = newProperty(0, BRelTime.makeSeconds(3), null);
  public BRelTime getResponseTimeout() { return (BRelTime)get(responseTimeout); }
  public void setResponseTimeout(BRelTime v) { set(responseTimeout, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfTransactionMgr.class);

  /** True when another request may be sent while count are outstanding. */
  protected boolean mayTransmit(int count) { return count == 0; }

  /** True when a frame tagged tag answers the request. */
  protected boolean matches(BIDdfRequest request, Object tag)
  {
    return tag == null || request.getTag() == null || tag.equals(request.getTag());
  }

  /** The requests outstanding now, oldest first. */
  public BIDdfRequest[] getOutstandingRequests()
  {
    synchronized (outstanding)
    {
      BIDdfRequest[] r = new BIDdfRequest[outstanding.size()];
      for (int i = 0; i < r.length; ++i) r[i] = outstanding.get(i).request;
      return r;
    }
  }

  /** The first outstanding transaction a frame tagged tag answers, or null. */
  Transaction match(Object tag)
  {
    synchronized (outstanding)
    {
      for (Transaction t : outstanding) if (matches(t.request, tag)) return t;
      return null;
    }
  }

  final ArrayList<Transaction> outstanding = new ArrayList<>();
}
