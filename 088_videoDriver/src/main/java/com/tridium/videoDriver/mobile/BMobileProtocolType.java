/*
 * Lists the streaming protocols a mobile video source can prefer (RTSP, HTTP, TCP) as a fixed Baja
 * enumeration that defaults to RTSP. Because the constructor is private, only the three static
 * instances exist, and the make methods return one of them by ordinal or by tag.
 */
package com.tridium.videoDriver.mobile;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration for the protocol types used in Mobile APIs
 * 
 */
public final class BMobileProtocolType
  extends BFrozenEnum
{
  private BMobileProtocolType(int ordinal) {
    super(ordinal);
  }

  public final Type getType() {
    return TYPE;
  }

  /**
   * Factory method from ordinal.
   */
  public static final BMobileProtocolType make(int ordinal) {
    // Any constant reaches the shared range, and rtsp is used here, so make(1) returns http.
    return (BMobileProtocolType)rtsp.getRange().get(ordinal, false);
  }

  /**
   * Factory method from string tag.
   */
  public static final BMobileProtocolType make(String tag) {
    return (BMobileProtocolType)rtsp.getRange().get(tag);
  }

  public static final int RTSP = 0;
  public static final int HTTP = 1;
  public static final int TCP = 2;

  public static final BMobileProtocolType rtsp = new BMobileProtocolType(RTSP);
  public static final BMobileProtocolType http = new BMobileProtocolType(HTTP);
  public static final BMobileProtocolType tcp = new BMobileProtocolType(TCP);

  /**
   * DEFAULT is the same instance as rtsp, so a reference comparison against either one matches.
   */
  public static final BMobileProtocolType DEFAULT = rtsp;

/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BMobileProtocolType.class);
  
/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/
}
