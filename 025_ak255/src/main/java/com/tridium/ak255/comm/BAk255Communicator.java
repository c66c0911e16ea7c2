package com.tridium.ak255.comm;

import com.tridium.ddf.comm.defaultComm.BDdfReceiver;
import com.tridium.ddfHttp.comm.BDdfHttpCommunicator;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * HTTP communicator for the driver. Its receiver slot defaults to a BAk255Receiver, so incoming
 * data goes through that class's frame checks.
 */
public class BAk255Communicator extends BDdfHttpCommunicator
{

  //region Property "receiver"

  /**
   * Slot for the <code>receiver</code> property.
   * @see com.tridium.ak255.comm.BAk255Communicator#getReceiver
   * @see com.tridium.ak255.comm.BAk255Communicator#setReceiver
   */
  public static final Property receiver = newProperty(0, new BAk255Receiver(), null);

  /**
   * Get the <code>receiver</code> property.
   * @see com.tridium.ak255.comm.BAk255Communicator#receiver
   */
  public BDdfReceiver getReceiver() { return (BDdfReceiver)get(receiver); }

  /**
   * Set the <code>receiver</code> property.
   * @see com.tridium.ak255.comm.BAk255Communicator#receiver
   */
  public void setReceiver(BDdfReceiver v) { set(receiver, v, null); }

  //endregion Property "receiver"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255Communicator.class);

  //endregion Type


  public boolean traceText()
  {
	  // Always true, whatever the traffic.
	  return true;
  }
  
}
