package com.tridium.videoDriver.videoStream.decoder;

import javax.baja.gx.BImage;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.util.ICoalesceable;

/**
 * Video frame data as read from the raw video stream.
 */
public class VidFrame implements ICoalesceable
{
  /**
   * One key shared by every plain VidFrame, so any two coalesce, and coalesce keeps the frame
   * passed in.
   */
  public static final Object VFKEY = new Object();
  
  public ByteBuffer rawData;         // raw bytes from stream
  public BAbsTime timeIndex;         // time index of image as a BAbsTime
  public BImage image;               // decoded Image
  Throwable imageThrowable;          // Any exception thrown during decoding.
  
  public Object getCoalesceKey() { return VFKEY; }
  public ICoalesceable coalesce(ICoalesceable that) { return that; }
  
  private final void initFields()
  {
    // The time index starts as BAbsTime.NULL, not null, while rawData stays null until a read
    // assigns it.
    this.timeIndex = BAbsTime.NULL;
    this.image = null;
    this.imageThrowable = null;
  }
  
  public VidFrame()
  {
    initFields();
  }
}
