/*
 * Defines the fixed set of analog input types. Each type is a shared instance keyed by an integer
 * ordinal and is looked up through the enum range, either by ordinal or by tag.
 */
package com.tridium.lonHoneywellXfl800.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Enumeration of Analog Input types
 *
 * @noinspection MissingJavaDoc, AccessingNonPublicFieldOfAnotherObject, MagicNumber
 */
public final class BAiType
  extends BFrozenEnum
{
  private BAiType(int ordinal) {  super(ordinal); }

  /**
   * Ordinal -1 stands for no input type; aiNul is also the instance whose range the factories use.
   */
  public static final int AI_NUL = -1;
  public static final int AI_SLOW_DI = 0;
  public static final int AI_0TO_10V = 1;   //0 .. 10 V
  public static final int AI_2TO_10V = 2;   //2 .. 10 V
  public static final int AI_NTC_20K = 3;   //20k NTC
  /**
   * Ordinals are not contiguous: 4, 6, 10, 11 and 12 have no constant, so they must not be treated
   * as an index sequence.
   */
  public static final int AI_PT_1000_1 = 5;
  public static final int AI_NI_1000TK_5000 = 7;   //Ni 1000 TK 5000
  public static final int AI_PT_1000_2 = 8;
  public static final int AI_BALCO = 9;
  public static final int AI_0TO_10V_PULLUP = 13;   //0 .. 10 V
  public static final int AI_PT_3000 = 14;   //Pt 3000
  public static final int AI_NTC_10K = 15;   //NTC 10k

  /**
   * One instance per ordinal; the private constructor makes these the only BAiType values.
   */
  public static final BAiType aiNul = new BAiType(AI_NUL);
  public static final BAiType aiSlowDi = new BAiType(AI_SLOW_DI);
  public static final BAiType ai0to10v = new BAiType(AI_0TO_10V);
  public static final BAiType ai2to10v = new BAiType(AI_2TO_10V);
  public static final BAiType aiNtc20k = new BAiType(AI_NTC_20K);
  public static final BAiType aiPt1000_1 = new BAiType(AI_PT_1000_1);
  public static final BAiType aiNi1000Tk5000 = new BAiType(AI_NI_1000TK_5000);
  public static final BAiType aiPt1000_2 = new BAiType(AI_PT_1000_2);
  public static final BAiType aiBalco = new BAiType(AI_BALCO);
  public static final BAiType ai0to10v_pullup = new BAiType(AI_0TO_10V_PULLUP);
  public static final BAiType aiPt3000 = new BAiType(AI_PT_3000);
  public static final BAiType aiNtc10k = new BAiType(AI_NTC_10K);

  /**
   * Factory method with an int.
   */
  public final static BAiType make(int ordinal)
  {
    // Finds the declared instance with this ordinal through aiNul's range, which covers every
    // constant of the type. For example, 9 gives aiBalco.
    return (BAiType)aiNul.getRange().get(ordinal, false);
  }
                                        
  /**
   * Factory method with a String.
   */
  public final static BAiType make(String tag)
  {
    // Resolves a tag to its instance through the same range that is used for ordinals.
    return (BAiType)aiNul.getRange().get(tag);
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
   * Type for BAiType.
   */
  public final static Type TYPE = Sys.loadType(BAiType.class);

}
