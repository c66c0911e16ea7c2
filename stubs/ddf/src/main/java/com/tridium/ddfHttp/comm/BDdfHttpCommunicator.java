// Stands in for a part this project does not ship: the developer driver framework, HTTP variant (com.tridium.ddfHttp.comm).
package com.tridium.ddfHttp.comm;

import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.defaultComm.BDdfTransactionMgr;
import com.tridium.ddf.comm.defaultComm.BDdfTransmitter;
import com.tridium.ddf.comm.singleTransaction.BDdfSingleTransactionMgr;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfHttpCommunicator sends each request as an HTTP exchange (see BDdfHttpTransmitter), one at a
 * time; the body of the answer is the frame its receiver (the "receiver" slot of its kind) takes.
 */
public class BDdfHttpCommunicator
  extends BDdfCommunicator
{
  public static final Property transmitter = newProperty(0, new BDdfHttpTransmitter(), null);
  public BDdfTransmitter getTransmitter() { return (BDdfTransmitter)get(transmitter); }
  public void setTransmitter(BDdfTransmitter v) { set(transmitter, v, null); }

  public static final Property transactionManager = newProperty(0, new BDdfSingleTransactionMgr(), null);
  public BDdfTransactionMgr getTransactionManager() { return (BDdfTransactionMgr)get(transactionManager); }
  public void setTransactionManager(BDdfTransactionMgr v) { set(transactionManager, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfHttpCommunicator.class);
}
