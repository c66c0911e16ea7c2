package com.tridium.platform.ui.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTreeCascadePolicy tells whether checking a node of a check tree also checks its children
 * (or its parents): always, never.
 */
public final class BTreeCascadePolicy
  extends BFrozenEnum
{
  /**
   * BDirectoryTree compares policies with ==, which holds because each value is a single instance.
   */
  public static final int ALWAYS = 0;
  public static final int NEVER = 1;

  public static final BTreeCascadePolicy always = new BTreeCascadePolicy(ALWAYS);
  public static final BTreeCascadePolicy never = new BTreeCascadePolicy(NEVER);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTreeCascadePolicy.class);

  public static BTreeCascadePolicy make(int ordinal) { return (BTreeCascadePolicy)always.getRange().get(ordinal, false); }
  public static BTreeCascadePolicy make(String tag) { return (BTreeCascadePolicy)always.getRange().get(tag); }

  /**
   * The default cascades.
   */
  public static final BTreeCascadePolicy DEFAULT = always;

  private BTreeCascadePolicy(int ordinal) { super(ordinal); }
}
