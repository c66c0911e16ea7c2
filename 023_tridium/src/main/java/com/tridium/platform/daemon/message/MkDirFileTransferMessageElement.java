package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * MkDirFileTransferMessageElement makes a folder of the daemon's files (and those above it).
 */
public class MkDirFileTransferMessageElement
  extends FileTransferMessageElement
{
  public MkDirFileTransferMessageElement(FilePath path, BDaemonFileSpace space) { super(path, space); }

  public void execute()
    throws Exception
  {
    // An existing folder is accepted; this fails only when the folder cannot be made or the space
    // is read only.
    getFileSpace().makeDir(getFilePath(), null);
  }
}
