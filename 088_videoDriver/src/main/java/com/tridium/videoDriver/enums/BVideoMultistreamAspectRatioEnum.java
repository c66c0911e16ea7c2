/*
 * Lists the aspect-ratio choices for a multistream view as framework enum singletons. The first
 * choices defer to the source or the screen, and the rest name fixed ratios. make looks up a
 * constant by ordinal or tag in the range read through inherit_from_camera. The ordinals run
 * without gaps from 0 to 11.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Representations for different aspect ratios to use when playing
 * a given VMS stream in a multistream view.
 *
 */
public final class BVideoMultistreamAspectRatioEnum
  extends BFrozenEnum
{
  private BVideoMultistreamAspectRatioEnum(int ordinal) { super(ordinal); }
  
  /**
   * Ordinals 0 and 1 take the ratio from the camera or from the stream, and 2 stretches to the
   * screen. Only ordinals 3 and up name a specific ratio, so code that needs an actual shape must
   * treat the first three separately.
   */
  public static final int INHERIT_FROM_CAMERA       = 0;
  public static final int INHERIT_FROM_STREAM       = 1;
  public static final int FIT_TO_SCREEN             = 2;
  public static final int MOVIETONE                 = 3;
  public static final int STANDARD_DEF              = 4;
  public static final int IMAX                      = 5;
  public static final int CLASSIC_35MM              = 6;
  public static final int GOLDEN_RATIO              = 7;
  public static final int EUROPEAN_WIDESCREEN       = 8;
  public static final int HIGH_DEF                          = 9;
  public static final int US_WIDESCREEN             = 10;
  public static final int CINEMA_WIDESCREEN = 11;
  
  /**
   * Unlike the other enums in this package, these constants use underscore names, so references
   * must spell them exactly as declared, such as inherit_from_stream.
   */
  public static final BVideoMultistreamAspectRatioEnum inherit_from_camera = new BVideoMultistreamAspectRatioEnum(INHERIT_FROM_CAMERA);
  public static final BVideoMultistreamAspectRatioEnum inherit_from_stream= new BVideoMultistreamAspectRatioEnum(INHERIT_FROM_STREAM);
  public static final BVideoMultistreamAspectRatioEnum fit_to_screen = new BVideoMultistreamAspectRatioEnum(FIT_TO_SCREEN);
  public static final BVideoMultistreamAspectRatioEnum movietone  = new BVideoMultistreamAspectRatioEnum(MOVIETONE);
  public static final BVideoMultistreamAspectRatioEnum standard_def = new BVideoMultistreamAspectRatioEnum(STANDARD_DEF);
  public static final BVideoMultistreamAspectRatioEnum imax = new BVideoMultistreamAspectRatioEnum(IMAX);
  public static final BVideoMultistreamAspectRatioEnum classic_35mm = new BVideoMultistreamAspectRatioEnum(CLASSIC_35MM);
  public static final BVideoMultistreamAspectRatioEnum golden_ratio = new BVideoMultistreamAspectRatioEnum(GOLDEN_RATIO);
  public static final BVideoMultistreamAspectRatioEnum european_widescreen = new BVideoMultistreamAspectRatioEnum(EUROPEAN_WIDESCREEN);
  public static final BVideoMultistreamAspectRatioEnum high_def = new BVideoMultistreamAspectRatioEnum(HIGH_DEF);
  public static final BVideoMultistreamAspectRatioEnum us_widescreen = new BVideoMultistreamAspectRatioEnum(US_WIDESCREEN);
  public static final BVideoMultistreamAspectRatioEnum cinema_widescreen = new BVideoMultistreamAspectRatioEnum(CINEMA_WIDESCREEN);
  
  public static final Type TYPE = Sys.loadType(BVideoMultistreamAspectRatioEnum.class);
  
  public final Type getType() { return TYPE; }
  
  public static final BVideoMultistreamAspectRatioEnum make(int ordinal)
  {
    // make(9) returns high_def and make(0) returns inherit_from_camera. The anchor constant only
    // supplies the range, which every constant of this type shares.
    return (BVideoMultistreamAspectRatioEnum) inherit_from_camera.getRange().get(ordinal, false);
  }
  
  public static final BVideoMultistreamAspectRatioEnum make(String tag)
  {
    // Tag lookup uses the same shared range as the ordinal form, so either form resolves to the
    // same singleton.
    return (BVideoMultistreamAspectRatioEnum) inherit_from_camera.getRange().get(tag);
  }
}
