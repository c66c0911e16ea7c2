// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.defaultComm).
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.BIDdfCommunicating;
import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;

import javax.baja.log.Log;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfNullCommunicator stands where a device has no transport of its own: its requests go through
 * the communicator of the nearest network or device above that has one.
 */
public class BDdfNullCommunicator
  extends BComponent
  implements BIDdfCommunicator
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfNullCommunicator.class);

  /** The nearest network or device above the owner of this communicator that has a real one. */
  public BIDdfCommunicating getDdfCommunicatingComponent()
  {
    BComplex owner = getParent();
    for (BComplex p = owner == null ? null : owner.getParent(); p != null; p = p.getParent())
      if (p instanceof BIDdfCommunicating && !(((BIDdfCommunicating)p).getDdfCommunicator() instanceof BDdfNullCommunicator))
        return (BIDdfCommunicating)p;
    return null;
  }

  private BIDdfCommunicator target()
  {
    BIDdfCommunicating c = getDdfCommunicatingComponent();
    if (c == null) throw new IllegalStateException("No communicator above " + getSlotPath());
    return c.getDdfCommunicator();
  }

  public Log getLog() { return target().getLog(); }

  public void communicate(BIDdfRequest request) { target().communicate(request); }

  public BIDdfResponse communicateSync(BIDdfRequest request) { return target().communicateSync(request); }

  public void startCommunicating() {}

  public void stopCommunicating() {}
}
