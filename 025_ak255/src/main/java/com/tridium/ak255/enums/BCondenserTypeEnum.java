/*
 * Defines a four-value frozen enum with ordinals 0 to 3: none, airCooled, evaporative and
 * waterCooled. Both make methods resolve a value through the range shared by the instances,
 * reached through none, either by ordinal or by field-name tag.
 */
package com.tridium.ak255.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**+------------------------------------------------------------------------+
 ** BCondenserTypeEnum - defines the cooling medium used in the condenser
 +------------------------------------------------------------------------+
 */

public final class BCondenserTypeEnum
  extends BFrozenEnum
{

////////////////////////////////////////////////////////////////////////////
// Class constants
////////////////////////////////////////////////////////////////////////////

  public static final int NONE    = 0;
  public static final int AIR_COOLED    = 1;
  public static final int EVAPORATIVE  = 2;
  public static final int WATER_COOLED  = 3;

  /**
   * The none value has ordinal 0, so a lookup of ordinal 0 returns none.
   */
  public final static BCondenserTypeEnum none    = new BCondenserTypeEnum(NONE);
  public final static BCondenserTypeEnum airCooled    = new BCondenserTypeEnum(AIR_COOLED);
  public final static BCondenserTypeEnum evaporative    = new BCondenserTypeEnum(EVAPORATIVE);
  public final static BCondenserTypeEnum waterCooled    = new BCondenserTypeEnum(WATER_COOLED);

  /** @return Type. */
  public final Type getType() { return TYPE; }

  /**
   * For example, make(3) returns waterCooled; any ordinal outside 0 to 3 has no constant.
   */
  public static final BCondenserTypeEnum make(int ordinal)
  {
    return (BCondenserTypeEnum)none.getRange().get(ordinal, false);
  }

  /**
   * make("evaporative") returns evaporative; tags are the field names, not the upper-case constant
   * names.
   */
  public static final BCondenserTypeEnum make(String tag)
  {
    return (BCondenserTypeEnum)none.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////////////////
// FrozenEnum
////////////////////////////////////////////////////////////////////////////

  private BCondenserTypeEnum(int ordinal)
  {
    super(ordinal);
  }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  /** The type info. */
  public static final Type TYPE = Sys.loadType(BCondenserTypeEnum.class);

}
