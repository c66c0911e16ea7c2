/*
 * Defines a fixed five-value frozen enum, disabled, logOnly, normal, severe and critical, with
 * ordinals 1 through 5. Both make methods look a value up, by ordinal or by tag, in the enum range
 * shared by these instances; the disabled instance serves only as the way to reach that range.
 */
package com.tridium.ak255.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCondenserAlmActionEnum
       extends BFrozenEnum
{
////////////////////////////////////////////////////////////////////////////
// Class constants
////////////////////////////////////////////////////////////////////////////

  public static final int DISABLED = 1;
  public static final int LOG_ONLY = 2;
  public static final int NORMAL   = 3;
  public static final int SEVERE   = 4;
  public static final int CRITICAL = 5;

////////////////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////////////////

/** @return Type. */
  public final Type getType() { return TYPE; }

  public static final BCondenserAlmActionEnum disabled = new BCondenserAlmActionEnum(DISABLED);
  public static final BCondenserAlmActionEnum logOnly  = new BCondenserAlmActionEnum(LOG_ONLY);
  public static final BCondenserAlmActionEnum normal   = new BCondenserAlmActionEnum(NORMAL);
  public static final BCondenserAlmActionEnum severe = new BCondenserAlmActionEnum(SEVERE);
  public static final BCondenserAlmActionEnum critical   = new BCondenserAlmActionEnum(CRITICAL);

  /**
   * No constant has ordinal 0, so make(0) cannot return one of these values; make(3) returns
   * normal.
   */
  public static final BCondenserAlmActionEnum make(int ordinal)
  {
    return (BCondenserAlmActionEnum)disabled.getRange().get(ordinal, false);
  }
  /**
   * Tags come from the field names, so make("logOnly") finds logOnly, while the upper-case
   * constant name "LOG_ONLY" is not a tag.
   */
  public static final BCondenserAlmActionEnum make(String tag)
  {
    return (BCondenserAlmActionEnum)disabled.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////////////////
// FrozenEnum
////////////////////////////////////////////////////////////////////////////

  private BCondenserAlmActionEnum(int ordinal)
  {
    super(ordinal);
  }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  /** The type info. */
  public static final Type TYPE = Sys.loadType(BCondenserAlmActionEnum.class);

}
