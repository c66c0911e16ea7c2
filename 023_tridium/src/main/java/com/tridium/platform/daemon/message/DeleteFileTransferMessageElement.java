package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * DeleteFileTransferMessageElement deletes a file or folder (with its contents) of the daemon's
 * files; one that is not there is left be.
 */
public class DeleteFileTransferMessageElement
  extends FileTransferMessageElement
{
  public DeleteFileTransferMessageElement(FilePath path, BDaemonFileSpace space) { super(path, space); }

  public void execute()
    throws Exception
  {
    // The check comes first because delete throws for a missing path; with it, a missing path is
    // passed over.
    if (getFileSpace().findFile(getFilePath()) != null) getFileSpace().delete(getFilePath(), null);
  }
}
