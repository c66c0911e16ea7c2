// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.multipleTransaction).
package com.tridium.ddf.comm.multipleTransaction;

import com.tridium.ddf.comm.defaultComm.BDdfTransactionMgr;
import com.tridium.ddf.comm.req.BIDdfRequest;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfMultipleTransactionMgr sends requests without waiting for the ones outstanding; a frame
 * answers the request whose tag is the frame's tag.
 */
public class BDdfMultipleTransactionMgr
  extends BDdfTransactionMgr
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfMultipleTransactionMgr.class);

  protected boolean mayTransmit(int count) { return true; }

  protected boolean matches(BIDdfRequest request, Object tag)
  {
    return tag == null ? request.getTag() == null : tag.equals(request.getTag());
  }
}
