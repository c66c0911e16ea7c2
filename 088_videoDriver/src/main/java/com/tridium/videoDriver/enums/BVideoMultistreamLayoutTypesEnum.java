/*
 * Names the screen layouts a multistream view can use, as framework enum singletons numbered 0 to
 * 4 without gaps. make resolves an ordinal or tag to the matching constant through the range read
 * from oneVideoPlayer.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Multistream layout types.
 *
 */
public final class BVideoMultistreamLayoutTypesEnum
  extends BFrozenEnum
{
  private BVideoMultistreamLayoutTypesEnum(int ordinal) { super(ordinal); }
  
  /**
   * The values start at a single player and move through picture-in-picture and a mixed layout to
   * 2x2 and 3x3 grids. The order is fixed by these numbers.
   */
  public static final int ONE_VIDEO_PLAYER = 0;
  public static final int PICTURE_IN_PICTURE_LOWER_LEFT = 1;
  public static final int TWO_SMALL_ONE_LARGE = 2;
  public static final int GRID_2X_2 = 3;
  public static final int GRID_3X_3 = 4;
  
  public static final BVideoMultistreamLayoutTypesEnum oneVideoPlayer = new BVideoMultistreamLayoutTypesEnum(ONE_VIDEO_PLAYER);
  public static final BVideoMultistreamLayoutTypesEnum pictureInPictureLowerLeft = new BVideoMultistreamLayoutTypesEnum(PICTURE_IN_PICTURE_LOWER_LEFT);
  public static final BVideoMultistreamLayoutTypesEnum twoSmallOneLarge = new BVideoMultistreamLayoutTypesEnum(TWO_SMALL_ONE_LARGE);
  public static final BVideoMultistreamLayoutTypesEnum grid2x2 = new BVideoMultistreamLayoutTypesEnum(GRID_2X_2);
  public static final BVideoMultistreamLayoutTypesEnum grid3x3 = new BVideoMultistreamLayoutTypesEnum(GRID_3X_3);
  
  public static final Type TYPE = Sys.loadType(BVideoMultistreamLayoutTypesEnum.class);
  
  public final Type getType() { return TYPE; }
  
  public static final BVideoMultistreamLayoutTypesEnum make(int ordinal)
  {
    // make(3) returns grid2x2 and make(4) returns grid3x3.
    return (BVideoMultistreamLayoutTypesEnum) oneVideoPlayer.getRange().get(ordinal, false);
  }
  
  public static final BVideoMultistreamLayoutTypesEnum make(String tag)
  {
    return (BVideoMultistreamLayoutTypesEnum) oneVideoPlayer.getRange().get(tag);
  }
}
