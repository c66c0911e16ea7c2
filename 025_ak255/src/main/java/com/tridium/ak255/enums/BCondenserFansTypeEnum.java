/*
 * Defines a three-value frozen enum with ordinals 0 to 2: singleFan, multiFan and twoSpeed. The
 * make methods look values up by ordinal or by field-name tag in the range all instances share,
 * reached through singleFan.
 */
package com.tridium.ak255.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**+------------------------------------------------------------------------+
 ** BCondenserFansTypeEnum
 ** Defines whether the condenser uses Single Fan, Multi Fan, or Two Speed...
 +------------------------------------------------------------------------+
 */

public final class BCondenserFansTypeEnum
  extends BFrozenEnum
{
////////////////////////////////////////////////////////////////////////////
// Class constants
////////////////////////////////////////////////////////////////////////////

  public static final int SINGLE_FAN        = 0;
  public static final int MULTI_FAN         = 1;
  public static final int TWO_SPEED         = 2;


  /**
   * Each instance takes its ordinal from the matching int constant, so singleFan is 0, multiFan is
   * 1 and twoSpeed is 2.
   */
  public final static BCondenserFansTypeEnum singleFan          = new BCondenserFansTypeEnum(SINGLE_FAN);
  public final static BCondenserFansTypeEnum multiFan           = new BCondenserFansTypeEnum(MULTI_FAN);
  public final static BCondenserFansTypeEnum twoSpeed    = new BCondenserFansTypeEnum(TWO_SPEED);


  /** @return Type. */
  public final Type getType() { return TYPE; }

  /**
   * Only ordinals 0, 1 and 2 map to constants; make(1) returns multiFan.
   */
  public static final BCondenserFansTypeEnum make(int ordinal)
  {
    return (BCondenserFansTypeEnum)singleFan.getRange().get(ordinal, false);
  }

  /**
   * make("twoSpeed") returns twoSpeed, while the upper-case constant name TWO_SPEED is not a tag.
   */
  public static final BCondenserFansTypeEnum make(String tag)
  {
    return (BCondenserFansTypeEnum)singleFan.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////////////////
// FrozenEnum
////////////////////////////////////////////////////////////////////////////

  private BCondenserFansTypeEnum(int ordinal)
  {
    super(ordinal);
  }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  /** The type info. */
  public static final Type TYPE = Sys.loadType(BCondenserFansTypeEnum.class);

}
