// Stands in for a part this project does not ship (the platform daemon and installation model).
package com.tridium.platform.daemon;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModuleContent is which module files an installation brings: none, only those its
 * dependencies need, or all.
 */
public final class BModuleContent
  extends BFrozenEnum
{
  public static final int NONE = 0;
  public static final int REQUIRED = 1;
  public static final int ALL = 2;

  public static final BModuleContent none = new BModuleContent(NONE);
  public static final BModuleContent required = new BModuleContent(REQUIRED);
  public static final BModuleContent all = new BModuleContent(ALL);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleContent.class);

  public static BModuleContent make(int ordinal) { return (BModuleContent)none.getRange().get(ordinal, false); }
  public static BModuleContent make(String tag) { return (BModuleContent)none.getRange().get(tag); }

  public static final BModuleContent DEFAULT = none;

  private BModuleContent(int ordinal) { super(ordinal); }
}
