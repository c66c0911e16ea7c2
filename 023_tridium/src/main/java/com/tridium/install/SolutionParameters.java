package com.tridium.install;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

/**
 * SolutionParameters are the choices of an install's dependency solving: whether only the
 * latest version of an installable may be chosen, which installables may be (the filter), and
 * who hears the progress.
 */
public class SolutionParameters
{
  public SolutionParameters(DaemonSessionTaskListener listener, boolean latestOnly, String name)
  {
    this(listener, latestOnly, name, null);
  }

  public SolutionParameters(DaemonSessionTaskListener listener, boolean latestOnly, String name, InstallableFilter filter)
  {
    this.listener = listener;
    this.latestOnly = latestOnly;
    this.name = name;
    this.filter = filter;
  }

  /**
   * The copy shares listener, name and filter, so its latestOnly can be changed without touching
   * this one.
   */
  public SolutionParameters newCopy()
  {
    return new SolutionParameters(listener, latestOnly, name, filter);
  }

  public DaemonSessionTaskListener getListener() { return listener; }

  public String getName() { return name; }

  public InstallableFilter getFilter() { return filter; }

  /**
   * Public and not final, so it may change after construction; newCopy takes its value at the
   * moment of copying.
   */
  public boolean latestOnly;
  private final DaemonSessionTaskListener listener;
  private final String name;
  private final InstallableFilter filter;
}
