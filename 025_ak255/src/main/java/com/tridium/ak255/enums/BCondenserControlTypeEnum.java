/*
 * Defines two frozen enum values, neutralZone with ordinal 1 and rateOfChange with ordinal 3. Both
 * make methods search the range shared by the instances, reached through neutralZone.
 */
package com.tridium.ak255.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCondenserControlTypeEnum
  extends BFrozenEnum
{

////////////////////////////////////////////////////////////////////////////
// Class constants
////////////////////////////////////////////////////////////////////////////

  public static final int NEUTRAL_ZONE  = 1;
  /**
   * Ordinal 2 is skipped, so make(2), like make(0), does not map to any constant here.
   */
  public static final int RATE_OF_CHANGE = 3;

  public final static BCondenserControlTypeEnum neutralZone      = new BCondenserControlTypeEnum(NEUTRAL_ZONE);
  public final static BCondenserControlTypeEnum rateOfChange     = new BCondenserControlTypeEnum(RATE_OF_CHANGE);

  /** @return Type. */
  public final Type getType() { return TYPE; }

  public static final BCondenserControlTypeEnum make(int ordinal)
  {
    // make(3) returns rateOfChange and make(1) returns neutralZone.
    return (BCondenserControlTypeEnum)neutralZone.getRange().get(ordinal, false);
  }

  /**
   * Tag lookup uses the field names, for example make("rateOfChange").
   */
  public static final BCondenserControlTypeEnum make(String tag)
  {
    return (BCondenserControlTypeEnum)neutralZone.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////////////////
// FrozenEnum
////////////////////////////////////////////////////////////////////////////

  private BCondenserControlTypeEnum(int ordinal)
  {
    super(ordinal);
  }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  /** The type info. */
  public static final Type TYPE = Sys.loadType(BCondenserControlTypeEnum.class);

}
