package com.tridium.platform.ui.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCommandEnablePolicy says when a command of a table is enabled:
 * always, when any row is selected, or when exactly one row is.
 */
public final class BCommandEnablePolicy
  extends BFrozenEnum
{
  /**
   * CommandBindings.setEnabledStates compares these ordinals, so changing them changes which
   * commands are enabled.
   */
  public static final int ALWAYS = 0;
  public static final int ANY_SELECTION = 1;
  public static final int SINGLE_SELECTION = 2;

  public static final BCommandEnablePolicy always = new BCommandEnablePolicy(ALWAYS);
  public static final BCommandEnablePolicy anySelection = new BCommandEnablePolicy(ANY_SELECTION);
  public static final BCommandEnablePolicy singleSelection = new BCommandEnablePolicy(SINGLE_SELECTION);

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCommandEnablePolicy.class);

  public static final BCommandEnablePolicy make(int ordinal) { return (BCommandEnablePolicy)always.getRange().get(ordinal, false); }
  public static final BCommandEnablePolicy make(String tag) { return (BCommandEnablePolicy)always.getRange().get(tag); }

  /**
   * A command added with the default is enabled whatever is selected.
   */
  public static final BCommandEnablePolicy DEFAULT = always;

  private BCommandEnablePolicy(int ordinal) { super(ordinal); }
}
