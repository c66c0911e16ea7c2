package com.tridium.lonHoneywellXfl800.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Safety position for a digital output.
 *
 * @noinspection MissingJavaDoc, AccessingNonPublicFieldOfAnotherObject
 */
public final class BSafetyPos
  extends BFrozenEnum
{
  /**
   * Ordinals are 0, 2 and 3; 1 is not defined.
   */
  private BSafetyPos(int ordinal) {  super(ordinal); }

  public static final int CLOSED = 0;
  public static final int OPEN = 2;
  /**
   * The default safety position used by BDoConfig.
   */
  public static final int REMAIN = 3;

  public static final BSafetyPos closed = new BSafetyPos(CLOSED);
  public static final BSafetyPos open = new BSafetyPos(OPEN);
  public static final BSafetyPos remain = new BSafetyPos(REMAIN);

  /**
   * Factory method with an int.
   */
  public final static BSafetyPos make(int ordinal)
  {
    // Strict lookup: ordinal 1 or any value above 3 is rejected.
    return (BSafetyPos)closed.getRange().get(ordinal, false);
  }
                                        
  /**
   * Factory method with a String.
   */
  public final static BSafetyPos make(String tag)
  {
    return (BSafetyPos)closed.getRange().get(tag);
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
   * Type for BSafetyPos.
   */
  public final static Type TYPE = Sys.loadType(BSafetyPos.class);

}
