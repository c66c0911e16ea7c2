/*
 * Encodes pan and tilt movement commands as framework enum singletons: an idle value plus eight
 * directions at three speeds each. make resolves an ordinal or tag through the range read from
 * none. isPan and isTilt classify a constant by whether it moves horizontally, vertically, or
 * both.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BVideoPanTiltEnum extends BFrozenEnum
{
  private BVideoPanTiltEnum(int ordinal)
  {
    super(ordinal);
  }
  
  /**
   * After NONE, the ordinals come in eight groups of three, and each group runs slow, medium,
   * fast. The directions go around the compass from right: right, right-down, down, left-down,
   * left, left-up, up, right-up. For example, ordinal 17 is the medium step of the sixth group,
   * left-up.
   */
  public static final int NONE = 0;
  public static final int PAN_RIGHT_SLOW = 1;
  public static final int PAN_RIGHT_MEDIUM = 2;
  public static final int PAN_RIGHT_FAST = 3;
  public static final int PAN_RIGHT_TILT_DOWN_SLOW = 4;
  public static final int PAN_RIGHT_TILT_DOWN_MEDIUM = 5;
  public static final int PAN_RIGHT_TILT_DOWN_FAST = 6;
  public static final int TILT_DOWN_SLOW = 7;
  public static final int TILT_DOWN_MEDIUM = 8;
  public static final int TILT_DOWN_FAST = 9;
  public static final int PAN_LEFT_TILT_DOWN_SLOW = 10;
  public static final int PAN_LEFT_TILT_DOWN_MEDIUM = 11;
  public static final int PAN_LEFT_TILT_DOWN_FAST = 12;
  public static final int PAN_LEFT_SLOW = 13;
  public static final int PAN_LEFT_MEDIUM = 14;
  public static final int PAN_LEFT_FAST = 15;
  public static final int PAN_LEFT_TILT_UP_SLOW = 16;
  public static final int PAN_LEFT_TILT_UP_MEDIUM = 17;
  public static final int PAN_LEFT_TILT_UP_FAST = 18;
  public static final int TILT_UP_SLOW = 19;
  public static final int TILT_UP_MEDIUM = 20;
  public static final int TILT_UP_FAST = 21;
  public static final int PAN_RIGHT_TILT_UP_SLOW = 22;
  public static final int PAN_RIGHT_TILT_UP_MEDIUM = 23;
  public static final int PAN_RIGHT_TILT_UP_FAST = 24;
  
  public static final BVideoPanTiltEnum none = new BVideoPanTiltEnum(NONE);
  public static final BVideoPanTiltEnum panRightSlow = new BVideoPanTiltEnum(PAN_RIGHT_SLOW);
  public static final BVideoPanTiltEnum panRightMedium = new BVideoPanTiltEnum(PAN_RIGHT_MEDIUM);
  public static final BVideoPanTiltEnum panRightFast = new BVideoPanTiltEnum(PAN_RIGHT_FAST);
  public static final BVideoPanTiltEnum panRightTiltDownSlow = new BVideoPanTiltEnum(PAN_RIGHT_TILT_DOWN_SLOW);
  public static final BVideoPanTiltEnum panRightTiltDownMedium = new BVideoPanTiltEnum(PAN_RIGHT_TILT_DOWN_MEDIUM);
  public static final BVideoPanTiltEnum panRightTiltDownFast = new BVideoPanTiltEnum(PAN_RIGHT_TILT_DOWN_FAST);
  public static final BVideoPanTiltEnum tiltDownSlow = new BVideoPanTiltEnum(TILT_DOWN_SLOW);
  public static final BVideoPanTiltEnum tiltDownMedium = new BVideoPanTiltEnum(TILT_DOWN_MEDIUM);
  public static final BVideoPanTiltEnum tiltDownFast = new BVideoPanTiltEnum(TILT_DOWN_FAST);
  public static final BVideoPanTiltEnum panLeftTiltDownSlow = new BVideoPanTiltEnum(PAN_LEFT_TILT_DOWN_SLOW);
  public static final BVideoPanTiltEnum panLeftTiltDownMedium = new BVideoPanTiltEnum(PAN_LEFT_TILT_DOWN_MEDIUM);
  public static final BVideoPanTiltEnum panLeftTiltDownFast = new BVideoPanTiltEnum(PAN_LEFT_TILT_DOWN_FAST);
  public static final BVideoPanTiltEnum panLeftSlow = new BVideoPanTiltEnum(PAN_LEFT_SLOW);
  public static final BVideoPanTiltEnum panLeftMedium = new BVideoPanTiltEnum(PAN_LEFT_MEDIUM);
  public static final BVideoPanTiltEnum panLeftFast = new BVideoPanTiltEnum(PAN_LEFT_FAST);
  public static final BVideoPanTiltEnum panLeftTiltUpSlow = new BVideoPanTiltEnum(PAN_LEFT_TILT_UP_SLOW);
  public static final BVideoPanTiltEnum panLeftTiltUpMedium = new BVideoPanTiltEnum(PAN_LEFT_TILT_UP_MEDIUM);
  public static final BVideoPanTiltEnum panLeftTiltUpFast = new BVideoPanTiltEnum(PAN_LEFT_TILT_UP_FAST);
  public static final BVideoPanTiltEnum tiltUpSlow = new BVideoPanTiltEnum(TILT_UP_SLOW);
  public static final BVideoPanTiltEnum tiltUpMedium = new BVideoPanTiltEnum(TILT_UP_MEDIUM);
  public static final BVideoPanTiltEnum tiltUpFast = new BVideoPanTiltEnum(TILT_UP_FAST);
  public static final BVideoPanTiltEnum panRightTiltUpSlow = new BVideoPanTiltEnum(PAN_RIGHT_TILT_UP_SLOW);
  public static final BVideoPanTiltEnum panRightTiltUpMedium = new BVideoPanTiltEnum(PAN_RIGHT_TILT_UP_MEDIUM);
  public static final BVideoPanTiltEnum panRightTiltUpFast = new BVideoPanTiltEnum(PAN_RIGHT_TILT_UP_FAST);
  
  public static final Type TYPE = Sys.loadType(BVideoPanTiltEnum.class);
  
  public final Type getType() { return TYPE;  }
  
  public static final BVideoPanTiltEnum make(int ordinal)
  {
    // make(15) returns panLeftFast and make(24) returns panRightTiltUpFast.
    return (BVideoPanTiltEnum)none.getRange().get(ordinal, false);
  }
  
  public static final BVideoPanTiltEnum make(String tag)
  {
    return (BVideoPanTiltEnum)none.getRange().get(tag);
  }
  
  /** True for every movement except none and pure pans. */
  public final boolean isTilt()
  {
    // The listed cases are NONE and the six straight pans, so the default branch makes the 12
    // diagonals and 6 straight tilts true. For example, panLeftFast (15) gives false, while
    // panLeftTiltUpMedium (17) and tiltDownSlow (7) give true. A new straight pan ordinal must be
    // added to this list, or it will report true.
    switch (getOrdinal())
    {
      case NONE:
      case PAN_RIGHT_SLOW:
      case PAN_RIGHT_MEDIUM:
      case PAN_RIGHT_FAST:
      case PAN_LEFT_SLOW:
      case PAN_LEFT_MEDIUM:
      case PAN_LEFT_FAST:
        return false;
      default:
        return true;
    }
  }
  
  /** True for every movement except none and pure tilts. */
  public final boolean isPan()
  {
    // The listed cases are NONE and the six straight tilts, so the diagonals and straight pans
    // fall to the default and return true. For example, tiltUpMedium (20) gives false and
    // panRightTiltDownFast (6) gives true, so diagonals return true from both isPan and isTilt.
    switch (getOrdinal())
    {
      case NONE:
      case TILT_DOWN_SLOW:
      case TILT_DOWN_MEDIUM:
      case TILT_DOWN_FAST:
      case TILT_UP_SLOW:
      case TILT_UP_MEDIUM:
      case TILT_UP_FAST:
        return false;
      default:
        return true;
    }
  }
}
