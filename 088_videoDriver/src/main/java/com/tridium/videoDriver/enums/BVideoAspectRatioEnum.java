package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents the various aspect ratios that we may see in a video stream.
 */
public final class BVideoAspectRatioEnum
  extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////

  /**
   * Ordinal for inherit_from_stream.
   */
  public static final int INHERIT_FROM_STREAM = 0;

  /**
   * Ordinal for fit_to_screen.
   */
  public static final int FIT_TO_SCREEN = 1;

  /**
   * Ordinal for movietone.
   */
  public static final int MOVIETONE = 2;

  /**
   * Ordinal for standard_def.
   */
  public static final int STANDARD_DEF = 3;

  /**
   * Ordinal for imax.
   */
  public static final int IMAX = 4;

  /**
   * Ordinal for classic_35mm.
   */
  public static final int CLASSIC_35MM = 5;

  /**
   * Ordinal for golden_ratio.
   */
  public static final int GOLDEN_RATIO = 6;

  /**
   * Ordinal for european_widescreen.
   */
  public static final int EUROPEAN_WIDESCREEN = 7;

  /**
   * Ordinal for high_def.
   */
  public static final int HIGH_DEF = 8;

  /**
   * Ordinal for us_widescreen.
   */
  public static final int US_WIDESCREEN = 9;

  /**
   * Ordinal for cinema_widescreen.
   */
  public static final int CINEMA_WIDESCREEN = 10;

////////////////////////////////////////////////////////////////
// Range
////////////////////////////////////////////////////////////////

  /**
   * Singleton range constant for this enum type.
   */
  public static final BVideoAspectRatioEnum inherit_from_stream = new BVideoAspectRatioEnum(INHERIT_FROM_STREAM);

  /**
   * Ordinals 0 to 10 match the declaration order of the int codes. Saved values depend on that
   * order, so new ratios belong at the end.
   */
  public static final BVideoAspectRatioEnum fit_to_screen = new BVideoAspectRatioEnum(FIT_TO_SCREEN);

  public static final BVideoAspectRatioEnum movietone = new BVideoAspectRatioEnum(MOVIETONE);

  public static final BVideoAspectRatioEnum standard_def = new BVideoAspectRatioEnum(STANDARD_DEF);

  public static final BVideoAspectRatioEnum imax = new BVideoAspectRatioEnum(IMAX);

  public static final BVideoAspectRatioEnum classic_35mm = new BVideoAspectRatioEnum(CLASSIC_35MM);

  public static final BVideoAspectRatioEnum golden_ratio = new BVideoAspectRatioEnum(GOLDEN_RATIO);

  public static final BVideoAspectRatioEnum european_widescreen = new BVideoAspectRatioEnum(EUROPEAN_WIDESCREEN);

  public static final BVideoAspectRatioEnum high_def = new BVideoAspectRatioEnum(HIGH_DEF);

  public static final BVideoAspectRatioEnum us_widescreen = new BVideoAspectRatioEnum(US_WIDESCREEN);

  public static final BVideoAspectRatioEnum cinema_widescreen = new BVideoAspectRatioEnum(CINEMA_WIDESCREEN);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @SuppressWarnings("unchecked")
  public static final Type TYPE = Sys.loadType(BVideoAspectRatioEnum.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public final Type getType()
  {
    return TYPE;
  }

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Factory method with ordinal.
   */
  public static final BVideoAspectRatioEnum make(int ordinal)
  {
    // Passing false means an ordinal outside 0 to 10 is not mapped silently. The range lookup
    // decides what happens then.
    return (BVideoAspectRatioEnum) inherit_from_stream.getRange().get(ordinal, false);
  }

  /**
   * Factory method with tag.
   */
  public static final BVideoAspectRatioEnum make(String tag)
  {
    // The tag must be one of the range's names exactly. Any other tag is rejected by the range
    // lookup.
    return (BVideoAspectRatioEnum) inherit_from_stream.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Private constructor.
   */
  private BVideoAspectRatioEnum(int ordinal)
  {
    super(ordinal);
  }

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
