/*
 * Models the SNMP TruthValue as two frozen singletons, True and False, reached by ordinal or tag
 * through the shared enum range.
 */
package com.tridium.snmp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSnmpTruthValueEnum
  extends BFrozenEnum
{
  /**
   * The ordinals are 1 and 2, not 0 and 1, so no member has ordinal 0.
   */
  public static final int TRUE  = 1;
  public static final int FALSE = 2;

  public static final BSnmpTruthValueEnum True =
    new BSnmpTruthValueEnum(TRUE);

  public static final BSnmpTruthValueEnum False =
    new BSnmpTruthValueEnum(FALSE);


  ////////////////////////////////////////////////////////////////
  // Class
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE =
    Sys.loadType(BSnmpTruthValueEnum.class);

  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  public static BSnmpTruthValueEnum make(int ordinal)
  {
    // True is used only to reach the range that both members share.
    return (BSnmpTruthValueEnum)True.getRange().get(ordinal, false);
  }

  public static BSnmpTruthValueEnum make(String tag)
  {
    return (BSnmpTruthValueEnum)True.getRange().get(tag);
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  private BSnmpTruthValueEnum(int ordinal)
  {
    super(ordinal);
  }

}
