package com.tridium.lonHoneywellXfl800.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Enumeration of Digital Output types
 *
 * @noinspection MissingJavaDoc, AccessingNonPublicFieldOfAnotherObject, MagicNumber
 */
public final class BDoType
  extends BFrozenEnum
{
  private BDoType(int ordinal) {  super(ordinal); }

  /**
   * Sentinel; BDoConfig shows no properties for this value.
   */
  public static final int DO_NUL = -1;
  /**
   * The only real type; its ordinal is 2, not 0, and BDoConfig compares against it.
   */
  public static final int DO_ON_OFF = 2;

  public static final BDoType doNul = new BDoType(DO_NUL);
  public static final BDoType doOnOff = new BDoType(DO_ON_OFF);

  /**
   * Factory method with an int.
   */
  public final static BDoType make(int ordinal)
  {
    // Strict lookup: only -1 and 2 succeed.
    return (BDoType)doNul.getRange().get(ordinal, false);
  }
                                        
  /**
   * Factory method with a String.
   */
  public final static BDoType make(String tag)
  {
    return (BDoType)doNul.getRange().get(tag);
  }
                                        
////////////////////////////////////////////////////////////////
// TypeInfo
////////////////////////////////////////////////////////////////

  /**
   * Get the runtime type of this enum instance.
   */
  public final Type getType()
  {
    return TYPE;
  }
                                        
  /**
   * Type for BDoType.
   */
  public final static Type TYPE = Sys.loadType(BDoType.class);

}
