/*
 * Defines a two-value frozen enum, cutInOut with ordinal 1 and target with ordinal 2. make looks a
 * value up by ordinal or by tag in the range reached through cutInOut, so make(2) gives target and
 * make("cutInOut") gives cutInOut.
 */
package com.tridium.ak255.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCondenserControlMethodEnum
  extends BFrozenEnum
{

////////////////////////////////////////////////////////////////////////////
// Class constants
////////////////////////////////////////////////////////////////////////////

  public static final int CUT_IN_OUT    = 1;
  public static final int TARGET  = 2;

  public final static BCondenserControlMethodEnum cutInOut = new BCondenserControlMethodEnum(CUT_IN_OUT);
  public final static BCondenserControlMethodEnum target  = new BCondenserControlMethodEnum(TARGET);

  /** @return Type. */
  public final Type getType() { return TYPE; }

  /**
   * No constant has ordinal 0, so make(0) cannot return one of these values.
   */
  public static final BCondenserControlMethodEnum make(int ordinal)
  {
    return (BCondenserControlMethodEnum)cutInOut.getRange().get(ordinal, false);
  }

  public static final BCondenserControlMethodEnum make(String tag)
  {
    return (BCondenserControlMethodEnum)cutInOut.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////////////////
// FrozenEnum
////////////////////////////////////////////////////////////////////////////

  private BCondenserControlMethodEnum(int ordinal)
  {
    super(ordinal);
  }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  /** The type info. */
  public static final Type TYPE = Sys.loadType(BCondenserControlMethodEnum.class);

}
