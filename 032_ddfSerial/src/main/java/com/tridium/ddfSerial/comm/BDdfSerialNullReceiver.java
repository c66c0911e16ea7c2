package com.tridium.ddfSerial.comm;

import com.tridium.ddf.comm.IDdfDataFrame;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Serial receiver that never accepts a frame.
 */
public class BDdfSerialNullReceiver
  extends BDdfSerialReceiver
{
  /*---------------------------------------------------------------------------
   * BDdfSerialReceiver
   *---------------------------------------------------------------------------*/

  protected boolean isCompleteFrame(IDdfDataFrame frame)
  {
    // Never completing a frame means this receiver never delivers data upward.
    return false;
  }

  /**
   * Always reports a start of frame.
   *
   * @param frame The frame from which to get the start of frame.
   * @return 1
   */
  @Override
  protected int isStartOfFrame(IDdfDataFrame frame)
  {
    // Every position counts as a start of frame, so bytes are read and collected but never
    // accepted.
    return 1;
  }

  /**
   * Rejects every frame, so nothing passes the check even if another path calls it.
   */
  protected boolean checkFrame(IDdfDataFrame frame)
  {
    return false;
  }

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() 
  { 
    return TYPE; 
  }

  public static final Type TYPE = Sys.loadType(BDdfSerialNullReceiver.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
}
