package com.tridium.platform.daemon;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModuleContent is which content of its modules a host keeps: the runtime classes only, or with their documentation.
 */
public final class BModuleContent
  extends BFrozenEnum
{
  /**
   * The ordinals are 0 for runtime and 1 for doc. make(String) looks the value up by its tag in
   * the same range.
   */
  public static final int RUNTIME = 0;
  public static final int DOC = 1;

  public static final BModuleContent runtime = new BModuleContent(RUNTIME);
  public static final BModuleContent doc = new BModuleContent(DOC);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleContent.class);

  public static BModuleContent make(int ordinal) { return (BModuleContent)runtime.getRange().get(ordinal, false); }
  public static BModuleContent make(String tag) { return (BModuleContent)runtime.getRange().get(tag); }

  /**
   * The default keeps the runtime classes only.
   */
  public static final BModuleContent DEFAULT = runtime;

  private BModuleContent(int ordinal) { super(ordinal); }
}
