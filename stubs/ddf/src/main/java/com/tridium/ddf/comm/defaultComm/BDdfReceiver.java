// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.defaultComm).
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.DdfDataFrame;
import com.tridium.ddf.comm.IDdfDataFrame;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfReceiver reads the bytes the transport brings (readByte, on a thread of its own) into a
 * frame: while isStartOfFrame is below zero the first byte is dropped, at zero more bytes are
 * needed to tell, above zero the frame has begun; once isCompleteFrame, a frame that passes
 * checkFrame goes to the communicator (the request its tag, getTag, matches), and the next one
 * begins. A receiver whose transport brings whole answers hands them to receive instead.
 */
public abstract class BDdfReceiver
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfReceiver.class);

  protected abstract int readByte()
    throws Exception;

  protected abstract int isStartOfFrame(IDdfDataFrame frame);

  protected abstract boolean isCompleteFrame(IDdfDataFrame frame);

  protected abstract boolean checkFrame(IDdfDataFrame frame);

  /** The tag of the frame: the tag of the request it answers (null: the first outstanding). */
  protected Object getTag(IDdfDataFrame frame) { return null; }

  public BIDdfCommunicator getDdfCommunicator() { return (BIDdfCommunicator)getParent(); }

  public void startReceiver()
  {
    Thread t = new Thread("DdfReceiver:" + getDdfCommunicator().getLog().getLogName())
    {
      public void run() { receive(this); }
    };
    t.setDaemon(true);
    thread = t;
    t.start();
  }

  public void stopReceiver()
  {
    thread = null;
  }

  private void receive(Thread me)
  {
    DdfDataFrame frame = new DdfDataFrame();
    boolean failing = false;
    while (thread == me)
    {
      int b;
      try { b = readByte(); }
      catch (Exception e)
      {
        if (thread != me) return;
        if (!failing) getDdfCommunicator().getLog().error("Cannot read: " + e);
        failing = true;
        try { Thread.sleep(100); } catch (InterruptedException x) { return; }
        continue;
      }
      failing = false;
      frame.add(b);
      if (offer(frame)) frame = new DdfDataFrame();
      else if (frame.getFrameSize() > MAX_FRAME) frame = new DdfDataFrame();
    }
  }

  /** Hands a whole answer on as a frame, when it is one. */
  public void receive(byte[] bytes)
  {
    offer(new DdfDataFrame(bytes));
  }

  /** True when the frame is done with: passed on, or dropped as bad. */
  private boolean offer(DdfDataFrame frame)
  {
    int start = isStartOfFrame(frame);
    while (start < 0 && frame.getFrameSize() > 0)
    {
      frame.dropFirst();
      start = frame.getFrameSize() == 0 ? 0 : isStartOfFrame(frame);
    }
    if (start <= 0 || !isCompleteFrame(frame)) return false;
    if (checkFrame(frame)) ((BDdfCommunicator)getDdfCommunicator()).frameReceived(frame, getTag(frame));
    return true;
  }

  static final int MAX_FRAME = 1 << 16;
  private volatile Thread thread;
}
