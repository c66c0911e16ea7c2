package com.tridium.platform.daemon.task;

/**
 * DaemonSessionTaskListener hears the tasks that a daemon session runs for it start, progress
 * and finish.
 */
public interface DaemonSessionTaskListener
{
  public void taskStarted(DaemonSessionTask task);

  public void taskUpdated(DaemonSessionTask task);

  public void taskFinished(DaemonSessionTask task);

  /** May the user cancel the tasks this listener hears of? */
  public boolean isCancelEnabled();

  /** A listener that ignores everything. */
  public static final DaemonSessionTaskListener NULL_TASK_LISTENER = new DaemonSessionTaskListener()
  {
    // For callers that need a listener but have none. It also refuses cancel, since
    // isCancelEnabled answers false.
    public void taskStarted(DaemonSessionTask task) {}
    public void taskUpdated(DaemonSessionTask task) {}
    public void taskFinished(DaemonSessionTask task) {}
    public boolean isCancelEnabled() { return false; }
  };
}
