package com.tridium.install;

import com.tridium.install.installable.BInstallable;

/**
 * InstallableFilter decides which installables an install may choose to meet a dependency.
 */
public interface InstallableFilter
{
  /**
   * True when the install may choose inst to meet a dependency.
   */
  public boolean acceptInstallable(BInstallable inst);
}
