package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPlaybackTypeEnum
 */
public final class BPlaybackTypeEnum extends BFrozenEnum
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////


  /**
   * <code>BPlaybackTypeEnum</code> ordinals.
   */
  public static final int LIVE = 0;

  /**
   * These ordinals are persisted, so new playback types must be added at the end to keep saved
   * values meaning the same.
   */
  public static final int PLAY = 1;

  public static final int FAST_FWD = 2;

  public static final int SLOW_FWD = 3;

  public static final int FAST_REW = 4;

  public static final int SLOW_REW = 5;

  public static final int PAUSE = 6;

////////////////////////////////////////////////////////////////
// Range
////////////////////////////////////////////////////////////////

  /**
   * Singleton for range "live" is a BPlaybackTypeEnum Type
   */
  public static final BPlaybackTypeEnum live = new BPlaybackTypeEnum(LIVE);

  public static final BPlaybackTypeEnum play = new BPlaybackTypeEnum(PLAY);

  public static final BPlaybackTypeEnum fastFwd = new BPlaybackTypeEnum(FAST_FWD);

  public static final BPlaybackTypeEnum slowFwd = new BPlaybackTypeEnum(SLOW_FWD);

  public static final BPlaybackTypeEnum fastRew = new BPlaybackTypeEnum(FAST_REW);

  public static final BPlaybackTypeEnum slowRew = new BPlaybackTypeEnum(SLOW_REW);

  public static final BPlaybackTypeEnum pause = new BPlaybackTypeEnum(PAUSE);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @SuppressWarnings("unchecked")
  public static final Type TYPE = Sys.loadType(BPlaybackTypeEnum.class);

  /**
   * {@inheritDoc}
   */
  public final Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////


  /**
   * BPlaybackTypeEnum factory method for ordinals.
   */
  public static final BPlaybackTypeEnum make(int ordinal)
  {
    // Ordinals 0 to 6 are valid. An out-of-range ordinal is not accepted silently.
    return (BPlaybackTypeEnum) live.getRange().get(ordinal, false);
  }

  /**
   * Factory method for string tags.
   */
  public static final BPlaybackTypeEnum make(String tag)
  {
    return (BPlaybackTypeEnum) live.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Private constructor.
   */
  private BPlaybackTypeEnum(int ordinal)
  {
    super(ordinal);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Indicates whether this playback type plays forward.
   *
   * @return True if this playback type is play, fastFwd or slowFwd. False otherwise.
   */
  public final boolean isPlayForward()
  {
    // Identity comparison works because the constructor is private and the range holds only these
    // singletons. LIVE, PAUSE and both rewind types return false.
    return this == play || this == fastFwd || this == slowFwd;
  }

}
