// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.singleTransaction).
package com.tridium.ddf.comm.singleTransaction;

import com.tridium.ddf.comm.defaultComm.BDdfTransactionMgr;
import com.tridium.ddf.comm.req.BIDdfRequest;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfSingleTransactionMgr has one request outstanding at a time: the next is sent once it is
 * answered or timed out.
 */
public class BDdfSingleTransactionMgr
  extends BDdfTransactionMgr
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfSingleTransactionMgr.class);

  /** The request waiting for its response, or null. */
  public BIDdfRequest getOutstandingRequest()
  {
    BIDdfRequest[] r = getOutstandingRequests();
    return r.length == 0 ? null : r[0];
  }
}
