package com.tridium.install;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.platform.ICancelHint;

/**
 * DaemonPlatformUtil does what a platform needs done once its stations are stopped for an
 * install of its runtime.
 */
public final class DaemonPlatformUtil
{
  /**
   * What a platform needs done after its stations stop for a runtime install: the daemon of
   * this project's platforms keeps no station state to flush, so there is nothing further.
   */
  public static void doExtraStationShutdownTasks(BDaemonPlatform platform, DaemonSessionTaskListener listener, ICancelHint hint)
  {
    // Only cancellation is honoured: a null hint is never canceled, and a canceled one throws
    // CanceledException.
    if (hint != null && hint.isCanceled()) throw new ICancelHint.CanceledException();
  }

  private DaemonPlatformUtil() {}
}
