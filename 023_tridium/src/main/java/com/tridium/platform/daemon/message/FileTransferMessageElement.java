package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * FileTransferMessageElement is one change of a file transfer to a daemon's files: a file to
 * write, a folder to make, a file to delete or rename. It is carried out on the daemon's file
 * space.
 */
public abstract class FileTransferMessageElement
{
  protected FileTransferMessageElement(FilePath path, BDaemonFileSpace space)
  {
    this.path = path;
    this.space = space;
  }

  /** The path (in the daemon's files) that the element changes. */
  public FilePath getFilePath() { return path; }

  public BDaemonFileSpace getFileSpace() { return space; }

  /** The bytes the element moves (for progress). */
  public long getSize() { return 0; }

  /** Carries the change out on the daemon's file space. */
  public abstract void execute()
    throws Exception;

  /** What the element does, for a progress line. */
  public String getProgressText() { return getClass().getSimpleName().replace("FileTransferMessageElement", "").replace("FileTransferElement", "") + " " + path.getBody(); }

  /**
   * Only the path's body; transfer shows it as the task's message.
   */
  public String toString() { return path.getBody(); }

  private final FilePath path;
  private final BDaemonFileSpace space;
}
