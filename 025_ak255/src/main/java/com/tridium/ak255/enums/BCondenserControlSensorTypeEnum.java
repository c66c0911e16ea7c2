/*
 * Defines five frozen enum values, droplegTemp through droplegPress, with ordinals 0 to 4 in
 * declaration order and no gaps. Lookups by ordinal or by tag go through the range shared by every
 * instance, reached through droplegTemp.
 */
package com.tridium.ak255.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**+------------------------------------------------------------------------+
 ** BCondenserControlSensorTypeEnum
 ** Types of sensors used for control...
 +------------------------------------------------------------------------+
 */

public final class BCondenserControlSensorTypeEnum
  extends BFrozenEnum
{
////////////////////////////////////////////////////////////////////////////
// Class constants
////////////////////////////////////////////////////////////////////////////

  public static final int DROPLEG_TEMP    = 0;
  public static final int DISCH_PRESS     = 1;
  public static final int SAT_COND_TEMP   = 2;
  public static final int AVG_COND_TEMP   = 3;
  public static final int DROPLEG_PRESS   = 4;

  /**
   * Each instance takes its ordinal from the int constant it is built with and its tag from its
   * own field name, so changing an int constant changes which ordinal make(int) uses to find that
   * value.
   */
  public final static BCondenserControlSensorTypeEnum droplegTemp    = new BCondenserControlSensorTypeEnum(DROPLEG_TEMP);
  public final static BCondenserControlSensorTypeEnum dischPress     = new BCondenserControlSensorTypeEnum(DISCH_PRESS);
  public final static BCondenserControlSensorTypeEnum satCondTemp    = new BCondenserControlSensorTypeEnum(SAT_COND_TEMP);
  public final static BCondenserControlSensorTypeEnum avgCondTemp    = new BCondenserControlSensorTypeEnum(AVG_COND_TEMP);
  public final static BCondenserControlSensorTypeEnum droplegPress   = new BCondenserControlSensorTypeEnum(DROPLEG_PRESS);

  /** @return Type. */
  public final Type getType() { return TYPE; }

  /**
   * make(4) yields droplegPress; an ordinal above 4 or below 0 has no constant.
   */
  public static final BCondenserControlSensorTypeEnum make(int ordinal)
  {
    return (BCondenserControlSensorTypeEnum)droplegTemp.getRange().get(ordinal, false);
  }

  /**
   * Tags follow the field names, so make("satCondTemp") finds a constant but make("SAT_COND_TEMP")
   * does not.
   */
  public static final BCondenserControlSensorTypeEnum make(String tag)
  {
    return (BCondenserControlSensorTypeEnum)droplegTemp.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////////////////
// FrozenEnum
////////////////////////////////////////////////////////////////////////////

  private BCondenserControlSensorTypeEnum(int ordinal)
  {
    super(ordinal);
  }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  /** The type info. */
  public static final Type TYPE = Sys.loadType(BCondenserControlSensorTypeEnum.class);

}
