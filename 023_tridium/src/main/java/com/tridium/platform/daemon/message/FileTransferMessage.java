package com.tridium.platform.daemon.message;

import java.util.ArrayList;
import java.util.List;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * FileTransferMessage is a batch of changes to a daemon's files (write, make folder, delete,
 * rename), carried out in order by DaemonFileUtil.transfer.
 */
public class FileTransferMessage
  extends DaemonMessage
{
  public FileTransferMessage(BDaemonFileSpace space) { this.space = space; }

  /**
   * A batch for the file space whose files the cache holds; the elements are carried out in
   * place, in order, whether or not the caller asks for a transaction (noTransact).
   */
  public FileTransferMessage(boolean noTransact, com.tridium.platform.daemon.file.FileCache cache, BDaemonFileSpace space)
  {
    this(space);
  }

  public String getMessageString() { return "filetransfer"; }

  public String getMethod() { return "POST"; }

  public BDaemonFileSpace getTargetFileSpace() { return space; }

  public void addElement(FileTransferMessageElement e) { elements.add(e); }

  public FileTransferMessageElement[] getElements()
  {
    // A copy: elements added later do not change an array already returned.
    return (FileTransferMessageElement[])elements.toArray(new FileTransferMessageElement[elements.size()]);
  }

  public int size() { return elements.size(); }

  /** Adds the writing of the file to the path of the daemon's files. */
  public void addFile(javax.baja.file.BIFile file, FilePath target)
  {
    // The file is read when the element runs, not when it is added.
    addElement(new FileFileTransferElement(target, file, space));
  }

  /** A transfer that makes the folder. */
  public static FileTransferMessage makeMkDir(FilePath path, BDaemonFileSpace space)
  {
    FileTransferMessage m = new FileTransferMessage(space);
    m.addElement(new MkDirFileTransferMessageElement(path, space));
    return m;
  }

  /** A transfer that deletes the file or folder. */
  public static FileTransferMessage makeDelete(FilePath path, BDaemonFileSpace space)
  {
    FileTransferMessage m = new FileTransferMessage(space);
    m.addElement(new DeleteFileTransferMessageElement(path, space));
    return m;
  }

  /** A transfer that gives the file or folder a new name in its folder. */
  public static FileTransferMessage makeRename(final FilePath path, final String newName, BDaemonFileSpace space)
  {
    FileTransferMessage m = new FileTransferMessage(space);
    m.addElement(new FileTransferMessageElement(path, space)
    {
      public void execute()
        throws Exception
      {
        // The new name is in the same folder; move refuses a name already there, so renaming onto
        // an existing file fails.
        getFileSpace().move(path, path.getParent().merge(newName), null);
      }
    });
    return m;
  }

  private final BDaemonFileSpace space;
  private final List elements = new ArrayList();
}
