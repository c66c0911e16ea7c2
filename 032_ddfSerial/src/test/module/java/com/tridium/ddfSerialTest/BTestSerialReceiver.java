package com.tridium.ddfSerialTest;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddfSerial.comm.BDdfSerialReceiver;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Frames of the test line: STX, three bytes up to ETX. */
public class BTestSerialReceiver
  extends BDdfSerialReceiver
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestSerialReceiver.class);

  /**
   * A frame can only start on STX (2).
   */
  protected int isStartOfFrame(IDdfDataFrame frame) { return frame.getFrameBytes()[0] == 2 ? 1 : -1; }

  /**
   * Exactly four bytes make a frame; checkFrame then requires ETX (3) as the last.
   */
  protected boolean isCompleteFrame(IDdfDataFrame frame) { return frame.getFrameSize() == 4; }

  protected boolean checkFrame(IDdfDataFrame frame) { return frame.getFrameBytes()[3] == 3; }
}
