/*
 * Defines a frozen two-value enum that chooses whether alarm console timestamps show in the
 * console's own timezone or in the alarm source's timezone. Both make methods look values up in
 * the range of the console instance, by ordinal or by tag.
 */
package com.tridium.alarm.ui;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Display options
 *
 */
public final class BTimeZoneDisplay
  extends BFrozenEnum
{

  /**
   * Display times in alarm console timezone
   */
  public static final int CONSOLE = 0;

  /**
   * Display times in source timezone
   */
  public static final int SOURCE = 1;

  public static final BTimeZoneDisplay console = new BTimeZoneDisplay(CONSOLE);
  public static final BTimeZoneDisplay source = new BTimeZoneDisplay(SOURCE);

  public static final Type TYPE = Sys.loadType(BTimeZoneDisplay.class);
  public Type getType() { return TYPE; }

  /**
   * DEFAULT is the same instance as console, so identity checks against console also match the
   * default.
   */
  public static final BTimeZoneDisplay DEFAULT = console;

  public static BTimeZoneDisplay make(int ordinal)
  {
    return (BTimeZoneDisplay)console.getRange().get(ordinal, false);
  }

  public static BTimeZoneDisplay make(String tag)
  {
    return (BTimeZoneDisplay)console.getRange().get(tag);
  }

  private BTimeZoneDisplay(int ordinal) { super(ordinal); }
}
