package com.tridium.ui.wizard.step;

/**
 * Where a committing wizard step writes its progress messages.
 */
public interface ICommitLog
{
  /**
   * Adds one line of progress text.
   */
  public void log(String line);
}
