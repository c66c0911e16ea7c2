/*
 * Names the three video decoders a mobile client can use (MJPEG, MPEG-4, H.264) as a fixed Baja
 * enumeration, with MJPEG as the default. The private constructor keeps the three static instances
 * as the only values, and both make methods look them up rather than create new ones.
 */
package com.tridium.videoDriver.mobile;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration for the decoder type
 * 
 */
public final class BMobileDecoderType
  extends BFrozenEnum
{
  private BMobileDecoderType(int ordinal) {
    super(ordinal);
  }

  public final Type getType() {
    return TYPE;
  }

  /**
   * Factory method from ordinal.
   */
  public static final BMobileDecoderType make(int ordinal) {
    // The range is reached through mjpeg, but all three constants share one range, so make(2)
    // returns h264.
    return (BMobileDecoderType)mjpeg.getRange().get(ordinal, false);
  }

  /**
   * Factory method from string tag.
   */
  public static final BMobileDecoderType make(String tag) {
    return (BMobileDecoderType)mjpeg.getRange().get(tag);
  }

  public static final int MJPEG = 0;
  public static final int MPEG_4 = 1;
  public static final int H_264 = 2;

  /**
   * Each int constant is passed as the ordinal, so the int and instance fields must stay paired
   * when a value is added.
   */
  public static final BMobileDecoderType mjpeg = new BMobileDecoderType(MJPEG);
  public static final BMobileDecoderType mpeg4 = new BMobileDecoderType(MPEG_4);
  public static final BMobileDecoderType h264 = new BMobileDecoderType(H_264);

  public static final BMobileDecoderType DEFAULT = mjpeg;

/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BMobileDecoderType.class);
  
/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/
}
