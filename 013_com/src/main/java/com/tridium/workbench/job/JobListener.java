package com.tridium.workbench.job;

/**
 * JobListener is told of the job events the JobMonitor sees.
 */
public interface JobListener
{
  /**
   * Called once for each job event the monitor passes on.
   */
  public void jobEvent(JobEvent event);
}
