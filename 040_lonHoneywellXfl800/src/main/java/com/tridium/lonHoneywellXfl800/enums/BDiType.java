package com.tridium.lonHoneywellXfl800.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Enumeration of Digital Input types
 *
 * @noinspection MissingJavaDoc, AccessingNonPublicFieldOfAnotherObject, MagicNumber
 */
public final class BDiType
  extends BFrozenEnum
{
  /**
   * Only three ordinals, -1, 0 and 1, are valid.
   */
  private BDiType(int ordinal) {  super(ordinal); }

  /**
   * Sentinel for an unset input type.
   */
  public static final int DI_NUL = -1;
  public static final int DI_FAST_DI = 0;
  public static final int DI_TOTALIZER = 1;

  public static final BDiType diNul = new BDiType(DI_NUL);
  public static final BDiType diFastDi = new BDiType(DI_FAST_DI);
  public static final BDiType diTotalizer = new BDiType(DI_TOTALIZER);

  /**
   * Factory method with an int.
   */
  public final static BDiType make(int ordinal)
  {
    // Strict lookup: an unknown ordinal is rejected, not created.
    return (BDiType)diNul.getRange().get(ordinal, false);
  }
                                        
  /**
   * Factory method with a String.
   */
  public final static BDiType make(String tag)
  {
    return (BDiType)diNul.getRange().get(tag);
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
   * Type for BDiType.
   */
  public final static Type TYPE = Sys.loadType(BDiType.class);

}
