package com.tridium.history.file;

import javax.baja.history.HistoryException;

/**
 * VersionMismatchException is raised when a history file was written in a format version this
 * code does not read.
 */
public class VersionMismatchException
  extends HistoryException
{
  /**
   * expected is the version this code reads and found is the one in the file; both stay readable
   * for callers.
   */
  public VersionMismatchException(int expected, int found)
  {
    super("History file version " + found + " is not supported (expected " + expected + ").");
    this.expected = expected;
    this.found = found;
  }

  public int getExpectedVersion() { return expected; }
  public int getFoundVersion() { return found; }

  private final int expected;
  private final int found;
}
