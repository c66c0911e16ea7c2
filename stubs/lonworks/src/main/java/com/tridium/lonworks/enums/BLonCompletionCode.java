// Stands in for a part this project does not ship (com.tridium.lonworks.enums).
package com.tridium.lonworks.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonCompletionCode tells how a message transaction ended.
 */
public final class BLonCompletionCode
  extends BFrozenEnum
{
  public static final BLonCompletionCode succeeds = new BLonCompletionCode(0);
  public static final BLonCompletionCode fails = new BLonCompletionCode(1);

  private BLonCompletionCode(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonCompletionCode.class);
}
