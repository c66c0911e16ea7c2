package com.tridium.platDaemon.ui.softwaremanager;

import javax.baja.nre.util.IFilter;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BInstallerTableRowFilter chooses the rows of the software manager's table that it shows; this
 * one shows every row.
 */
public class BInstallerTableRowFilter
  extends BComponent
  implements IFilter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallerTableRowFilter.class);

  /** Does the filter leave rows out? */
  public boolean getIsEnabled() { return false; }

  public boolean accept(Object row) { return true; }
}
