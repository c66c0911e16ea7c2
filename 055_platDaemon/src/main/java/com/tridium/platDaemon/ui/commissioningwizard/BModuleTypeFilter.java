package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platDaemon.ui.softwaremanager.BInstallerTableRowFilter;
import com.tridium.platDaemon.ui.softwaremanager.InstallerTableRow;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModuleTypeFilter shows the module rows of the commissioning wizard's software table only.
 */
public class BModuleTypeFilter
  extends BInstallerTableRowFilter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleTypeFilter.class);

  /**
   * The filter is always on and cannot be switched off.
   */
  public boolean getIsEnabled() { return true; }

  /**
   * Every row must be an InstallerTableRow, or the cast throws.
   */
  public boolean accept(Object row) { return ((InstallerTableRow)row).isModule(); }
}
