package com.tridium.install;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPartInstallStatus is what an install does with a part: nothing, install it new, upgrade or
 * downgrade it, or uninstall it; notFound when neither installed nor installable.
 */
public final class BPartInstallStatus
  extends BFrozenEnum
{
  /**
   * make(int) looks constants up by these ordinals, so each number must stay unique and match its
   * constant.
   */
  public static final int NO_CHANGE = 0;
  public static final int INSTALL = 1;
  public static final int UPGRADE = 2;
  public static final int DOWNGRADE = 3;
  public static final int UNINSTALL = 4;
  public static final int NOT_FOUND = 5;

  public static final BPartInstallStatus noChange = new BPartInstallStatus(NO_CHANGE);
  public static final BPartInstallStatus install = new BPartInstallStatus(INSTALL);
  public static final BPartInstallStatus upgrade = new BPartInstallStatus(UPGRADE);
  public static final BPartInstallStatus downgrade = new BPartInstallStatus(DOWNGRADE);
  public static final BPartInstallStatus uninstall = new BPartInstallStatus(UNINSTALL);
  public static final BPartInstallStatus notFound = new BPartInstallStatus(NOT_FOUND);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPartInstallStatus.class);

  public static BPartInstallStatus make(int ordinal) { return (BPartInstallStatus)noChange.getRange().get(ordinal, false); }
  public static BPartInstallStatus make(String tag) { return (BPartInstallStatus)noChange.getRange().get(tag); }

  /**
   * The default is noChange, a part the install leaves alone.
   */
  public static final BPartInstallStatus DEFAULT = noChange;

  private BPartInstallStatus(int ordinal) { super(ordinal); }
}
