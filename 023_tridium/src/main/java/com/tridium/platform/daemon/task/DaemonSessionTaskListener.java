package com.tridium.platform.daemon.task;

/**
 * DaemonSessionTaskListener hears the progress of a task that a daemon session runs.
 */
public interface DaemonSessionTaskListener
{
  public void taskProgress(String message, int percent);

  /** A listener that ignores everything. */
  public static final DaemonSessionTaskListener NULL_TASK_LISTENER = new DaemonSessionTaskListener()
  {
    public void taskProgress(String message, int percent) {}
  };
}
