/*
 * Receiver that accepts all input as framed data. Each check prints its name to standard output,
 * and every frame counts as a valid, complete start of frame.
 */
package com.tridium.ak255.comm;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddfHttp.comm.BDdfHttpReceiver;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAk255Receiver extends BDdfHttpReceiver
{

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255Receiver.class);

  //endregion Type


  public int isStartOfFrame(IDdfDataFrame frame)
  {
    System.out.println(getClass().getName() + ".isStartOfFrame invoked");
    // A positive result marks the data as the start of a frame.
    return 1;
  }
  
  public boolean isCompleteFrame(IDdfDataFrame frame)
  {
    System.out.println(getClass().getName() + ".isCompleteFrame invoked");
    return true;
  }
  
  public boolean checkFrame(IDdfDataFrame frame)
  {
    System.out.println(getClass().getName() + ".checkFrame invoked");
    return true;
  }

}
