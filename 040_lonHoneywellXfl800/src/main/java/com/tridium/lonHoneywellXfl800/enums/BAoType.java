/*
 * Defines the fixed set of analog output types as shared instances with ordinals -1 to 3, looked
 * up by ordinal or by tag through the enum range.
 */
package com.tridium.lonHoneywellXfl800.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Enumeration of Analog Output types
 *
 * @noinspection MissingJavaDoc, AccessingNonPublicFieldOfAnotherObject, MagicNumber
 */
public final class BAoType
  extends BFrozenEnum
{
  private BAoType(int ordinal) {  super(ordinal); }

  /**
   * Ordinal -1 stands for no output type, and aoNul's range serves both factory lookups.
   */
  public static final int AO_NUL = -1;
  public static final int AO_0TO_10V_0TO_20MA = 0;
  public static final int AO_2TO_10V_4TO_20MA = 1;
  public static final int AO_ON_OFF = 2;
  public static final int AO_FLOATING = 3;

  /**
   * The private constructor makes these five instances the only BAoType values.
   */
  public static final BAoType aoNul = new BAoType(AO_NUL);
  public static final BAoType ao_0to10v_0to20ma = new BAoType(AO_0TO_10V_0TO_20MA);
  public static final BAoType ao_2to10v_4to20ma = new BAoType(AO_2TO_10V_4TO_20MA);
  public static final BAoType ao_on_off = new BAoType(AO_ON_OFF);
  public static final BAoType ao_floating = new BAoType(AO_FLOATING);

  /**
   * Factory method with an int.
   */
  public final static BAoType make(int ordinal)
  {
    // Finds the declared instance with this ordinal; for example, 2 gives ao_on_off.
    return (BAoType)aoNul.getRange().get(ordinal, false);
  }
                                        
  /**
   * Factory method with a String.
   */
  public final static BAoType make(String tag)
  {
    // Resolves a tag to its instance through the same range.
    return (BAoType)aoNul.getRange().get(tag);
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
   * Type for BAoType.
   */
  public final static Type TYPE = Sys.loadType(BAoType.class);

}
