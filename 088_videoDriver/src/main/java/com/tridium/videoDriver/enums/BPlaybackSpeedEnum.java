/*
 * Defines a frozen enum of ten playback speeds whose ordinals 0 to 9 map in order onto the
 * singletons x1 to x10, so ordinal n always names x(n+1). The two make factories resolve an
 * ordinal or a tag through the enum's shared range instead of building new instances.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPlaybackSpeedEnum extends BFrozenEnum
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////

  /**
   * <code>BPlaybackSpeedEnum</code> ordinals.
   */
  public static final int X_1 = 0;

  /**
   * Each ordinal is one less than the number in its name: X_2 is 1, X_10 is 9.
   */
  public static final int X_2 = 1;

  public static final int X_3 = 2;

  public static final int X_4 = 3;

  public static final int X_5 = 4;

  public static final int X_6 = 5;

  public static final int X_7 = 6;

  public static final int X_8 = 7;

  public static final int X_9 = 8;

  public static final int X_10 = 9;

////////////////////////////////////////////////////////////////
// Range
////////////////////////////////////////////////////////////////

  /**
   * Singletons for this enum range.
   */
  public static final BPlaybackSpeedEnum x1 = new BPlaybackSpeedEnum(X_1);

  /**
   * Each singleton pairs with the ordinal of the same number, so x4 carries 3 and make(3) returns
   * x4.
   */
  public static final BPlaybackSpeedEnum x2 = new BPlaybackSpeedEnum(X_2);

  public static final BPlaybackSpeedEnum x3 = new BPlaybackSpeedEnum(X_3);

  public static final BPlaybackSpeedEnum x4 = new BPlaybackSpeedEnum(X_4);

  public static final BPlaybackSpeedEnum x5 = new BPlaybackSpeedEnum(X_5);

  public static final BPlaybackSpeedEnum x6 = new BPlaybackSpeedEnum(X_6);

  public static final BPlaybackSpeedEnum x7 = new BPlaybackSpeedEnum(X_7);

  public static final BPlaybackSpeedEnum x8 = new BPlaybackSpeedEnum(X_8);

  public static final BPlaybackSpeedEnum x9 = new BPlaybackSpeedEnum(X_9);

  public static final BPlaybackSpeedEnum x10 = new BPlaybackSpeedEnum(X_10);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @SuppressWarnings("unchecked")
  public static final Type TYPE = Sys.loadType(BPlaybackSpeedEnum.class);

  /**
   * {@inheritDoc}
   */
  public final Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////


  /**
   * Factory method for ordinals.
   */
  public static final BPlaybackSpeedEnum make(int ordinal)
  {
    // x1 serves only as a handle to the range, which is shared by all ten values. Any of them
    // would return the same result, for example make(9) gives x10.
    return (BPlaybackSpeedEnum) x1.getRange().get(ordinal, false);
  }

  /**
   * Factory method with string tag.
   */
  public static final BPlaybackSpeedEnum make(String tag)
  {
    // Lookup by tag goes through the same range as the ordinal factory.
    return (BPlaybackSpeedEnum) x1.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Private constructor.
   */
  private BPlaybackSpeedEnum(int ordinal)
  {
    // The constructor is private, so the ten constants above are the only instances of this type.
    super(ordinal);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


}
