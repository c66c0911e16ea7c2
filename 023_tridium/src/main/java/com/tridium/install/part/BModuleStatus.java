package com.tridium.install.part;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModuleStatus is the state of a module file: ok, or without its manifest (META-INF/module.xml).
 */
public final class BModuleStatus
  extends BFrozenEnum
{
  public static final int OK = 0;
  public static final int NOMANIFEST = 1;

  public static final BModuleStatus ok = new BModuleStatus(OK);
  public static final BModuleStatus nomanifest = new BModuleStatus(NOMANIFEST);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleStatus.class);

  /**
   * The ordinals are OK (0) and NOMANIFEST (1).
   */
  public static BModuleStatus make(int ordinal) { return (BModuleStatus)ok.getRange().get(ordinal, false); }
  public static BModuleStatus make(String tag) { return (BModuleStatus)ok.getRange().get(tag); }

  /**
   * Matches the default of BModulePart's status property.
   */
  public static final BModuleStatus DEFAULT = ok;

  /**
   * With a private constructor, ok and nomanifest are the only instances.
   */
  private BModuleStatus(int ordinal) { super(ordinal); }
}
