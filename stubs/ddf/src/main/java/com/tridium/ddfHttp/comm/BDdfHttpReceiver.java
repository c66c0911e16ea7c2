// Stands in for a part this project does not ship: the developer driver framework, HTTP variant (com.tridium.ddfHttp.comm).
package com.tridium.ddfHttp.comm;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.defaultComm.BDdfReceiver;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfHttpReceiver takes the body of each HTTP answer as a whole frame (its transmitter hands it
 * over): it reads no bytes of its own.
 */
public class BDdfHttpReceiver
  extends BDdfReceiver
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfHttpReceiver.class);

  public void startReceiver() {}

  public void stopReceiver() {}

  protected int readByte()
  {
    throw new UnsupportedOperationException("HTTP answers come whole");
  }

  protected int isStartOfFrame(IDdfDataFrame frame) { return 1; }

  protected boolean isCompleteFrame(IDdfDataFrame frame) { return true; }

  protected boolean checkFrame(IDdfDataFrame frame) { return true; }
}
