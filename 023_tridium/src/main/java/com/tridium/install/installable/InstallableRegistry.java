package com.tridium.install.installable;

import com.tridium.install.BDependency;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

/**
 * InstallableRegistry is a store of installables (modules, distributions) from which the
 * dependencies of an install are met.
 */
public interface InstallableRegistry
{
  /** The best (highest version) installable that meets the dependency, or null. */
  public BInstallable findInstallable(BDependency dependency, DaemonSessionTaskListener taskListener)
    throws Exception;

  /** Every installable that meets the dependency, highest version first. */
  public BInstallable[] findInstallables(BDependency dependency, DaemonSessionTaskListener taskListener)
    throws Exception;

  /** The installables of the registry (the latest version of each, if asked). */
  public ClosableCursor getInstallables(boolean getLatest, DaemonSessionTaskListener taskListener)
    throws Exception;

  /**
   * The installables whose file names match the include pattern (null: any) and not the exclude
   * pattern (null: none).
   */
  public ClosableCursor getInstallables(boolean getLatest, DaemonSessionTaskListener taskListener, String include, String exclude)
    throws Exception;

  /** Adds the installable to the registry. */
  public void register(BInstallable installable, DaemonSessionTaskListener taskListener)
    throws Exception;
}
