package com.tridium.nrio.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Input states: closed, shorted, open or cut.
 */
public final class BSdiEnum
  extends BFrozenEnum
{
  private BSdiEnum(int ordinal)
  {
    super(ordinal);
  }

  /**
   * Looks up by ordinal through the range of any instance; closed is used only as the entry point.
   */
  public static final BSdiEnum make(int ordinal)
  {
    return (BSdiEnum)closed.getRange().get(ordinal, false);
  }

  public final Type getType() { return TYPE; }
  public static final Type TYPE;

  /**
   * True only for ordinal 0; shorted, open and cut all report inactive.
   */
  public final boolean isActive()
  {
    // Only the closed state counts as active.
    return getOrdinal() == 0;
  }

  public static final BSdiEnum make(String key) { return (BSdiEnum)closed.getRange().get(key); }

  public static final int CLOSED = 0;

  public static final int SHORTED = 1;

  public static final int OPEN = 2;

  public static final int CUT = 3;

  /**
   * Each ordinal here must match the int constant of the same name above.
   */
  public static final BSdiEnum closed = new BSdiEnum(0);
  public static final BSdiEnum shorted = new BSdiEnum(1);
  public static final BSdiEnum open = new BSdiEnum(2);
  public static final BSdiEnum cut = new BSdiEnum(3);

  // Runs after the enum instances above have been created.
  static { TYPE = Sys.loadType(BSdiEnum.class); }
}
