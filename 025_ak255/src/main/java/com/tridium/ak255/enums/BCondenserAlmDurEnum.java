/*
 * Defines a three-value frozen enum, sec, min and hour, with ordinals 0 to 2. The make methods
 * look a value up by ordinal or by field-name tag in the range shared by all instances, reached
 * through sec; for example, make(2) gives hour and make("min") gives min.
 */
package com.tridium.ak255.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCondenserAlmDurEnum
  extends BFrozenEnum
{
////////////////////////////////////////////////////////////////////////////
// Class constants
////////////////////////////////////////////////////////////////////////////

  public static final int SEC  = 0;
  public static final int MIN  = 1;
  public static final int HOUR = 2;

  public static final BCondenserAlmDurEnum sec  = new BCondenserAlmDurEnum(SEC);
  public static final BCondenserAlmDurEnum min  = new BCondenserAlmDurEnum(MIN);
  public static final BCondenserAlmDurEnum hour = new BCondenserAlmDurEnum(HOUR);

////////////////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////////////////

  /** @return Type. */
  public final Type getType() { return TYPE; }

  /**
   * The ordinals run without gaps from 0, so only 0, 1 and 2 map to constants.
   */
  public static final BCondenserAlmDurEnum make(int ordinal)
  {
    return (BCondenserAlmDurEnum)sec.getRange().get(ordinal, false);
  }
  public static final BCondenserAlmDurEnum make(String tag)
  {
    return (BCondenserAlmDurEnum)sec.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////////////////
// FrozenEnum
////////////////////////////////////////////////////////////////////////////

  private BCondenserAlmDurEnum(int ordinal)
  {
    super(ordinal);
  }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  /** The type info. */
  public static final Type TYPE = Sys.loadType(BCondenserAlmDurEnum.class);

}
