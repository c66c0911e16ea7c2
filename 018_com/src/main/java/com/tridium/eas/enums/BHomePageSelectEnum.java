/*
 * Enumerates the three EAS home page modes (default, semi custom and full custom) as a frozen Baja
 * enum, with one constant for each and lookups by ordinal or by tag name.
 */
package com.tridium.eas.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *   The Home Page Select Enum is an enumeration for the state selection
 *   of the EAS Home Page.
 */
public final class BHomePageSelectEnum
      extends BFrozenEnum 
{
  private BHomePageSelectEnum(int tag)
  {
    super(tag);
  }

  /**
   * These ints are the ordinals that the private constructor receives and that make(int) looks up.
   */
  public static final int USE_DEFAULT = 0;
  public static final int SEMI_CUSTOM = 1;
  public static final int FULL_CUSTOM = 2;

  public static final BHomePageSelectEnum useDefault = new BHomePageSelectEnum(USE_DEFAULT);
  public static final BHomePageSelectEnum semiCustom = new BHomePageSelectEnum(SEMI_CUSTOM);
  public static final BHomePageSelectEnum fullCustom = new BHomePageSelectEnum(FULL_CUSTOM);

  public static final Type TYPE = Sys.loadType(BHomePageSelectEnum.class);

  public Type getType() { return TYPE; }

  public static BHomePageSelectEnum make(int ordinal)
  {
    return (BHomePageSelectEnum)useDefault.getRange().get(ordinal,false);
  }

  /**
   * Looks up a tag name in the same shared range as make(int), reached through useDefault.
   */
  public static BHomePageSelectEnum make(String tag)
  {
    return (BHomePageSelectEnum)useDefault.getRange().get(tag);
  }

}
