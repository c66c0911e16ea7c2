/*
 * Frozen enum with two fixed instances, count (ordinal 0) and rate (ordinal 1), matched by the int
 * constants COUNTER_SELECT and RATE_SELECT; both make methods return one of these shared instances
 * through the range reached via count.
 */
package com.tridium.nrio.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNrio16CounterSelectEnum
  extends BFrozenEnum
{
  private BNrio16CounterSelectEnum(int ordinal)
  {
    super(ordinal);
  }

  public static final BNrio16CounterSelectEnum make(int ordinal)
  {
    // Returns a shared instance, never a new one: make(0) gives count and make(1) gives rate.
    return (BNrio16CounterSelectEnum)count.getRange().get(ordinal);
  }

  public final Type getType() { return TYPE; }
  public static final Type TYPE;

  public static final BNrio16CounterSelectEnum make(String key) { return (BNrio16CounterSelectEnum)count.getRange().get(key); }

  public static final int COUNTER_SELECT = 0;

  public static final int RATE_SELECT = 1;

  public static final BNrio16CounterSelectEnum count = new BNrio16CounterSelectEnum(0);
  public static final BNrio16CounterSelectEnum rate = new BNrio16CounterSelectEnum(1);

  // Runs after the enum instances above have been created.
  static { TYPE = Sys.loadType(BNrio16CounterSelectEnum.class); }
}
