/*
 * Frozen enum with five fixed instances whose ordinals are 0, 1, 2, 3 and 5, each matched by an
 * int constant; both make methods resolve an ordinal or key to one of these shared instances
 * through the range reached via undefined.
 */
package com.tridium.nrio.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUniversalInputTypeEnum
  extends BFrozenEnum
{
  private BUniversalInputTypeEnum(int ordinal)
  {
    super(ordinal);
  }

  public static final BUniversalInputTypeEnum make(int ordinal)
  {
    // Resolves through the range of undefined, so make(5) returns ai_0to10_vdc rather than a new
    // object.
    return (BUniversalInputTypeEnum)undefined.getRange().get(ordinal, false);
  }

  public final Type getType() { return TYPE; }
  public static final Type TYPE;

  public static final BUniversalInputTypeEnum make(String key) { return (BUniversalInputTypeEnum)undefined.getRange().get(key); }

  public static final int UNDEFINED = 0;

  public static final int DI_NORMAL = 1;

  public static final int DI_HIGH_SPEED = 2;

  public static final int AI_RESISTIVE = 3;

  /**
   * No constant or instance here uses ordinal 4, so the ordinals are not contiguous.
   */
  public static final int AI_0TO_10_VDC = 5;

  public static final BUniversalInputTypeEnum undefined = new BUniversalInputTypeEnum(0);
  public static final BUniversalInputTypeEnum di_Normal = new BUniversalInputTypeEnum(1);
  public static final BUniversalInputTypeEnum di_HighSpeed = new BUniversalInputTypeEnum(2);
  public static final BUniversalInputTypeEnum ai_Resistive = new BUniversalInputTypeEnum(3);
  public static final BUniversalInputTypeEnum ai_0to10_vdc = new BUniversalInputTypeEnum(5);

  // Runs after the enum instances above have been created.
  static { TYPE = Sys.loadType(BUniversalInputTypeEnum.class); }
}
