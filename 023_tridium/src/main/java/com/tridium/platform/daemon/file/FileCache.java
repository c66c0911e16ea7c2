package com.tridium.platform.daemon.file;

import java.util.HashMap;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;

/**
 * FileCache keeps the files of a daemon file space that one transfer looks at, by path.
 */
public class FileCache
{
  public FileCache(BDaemonFileSpace space) { this.space = space; }

  public BDaemonFileSpace getFileSpace() { return space; }

  /** The file of the path, looked up once. */
  public BIFile findFile(FilePath path)
  {
    // Keyed by the body text, so paths with one body share an entry.
    String key = path.getBody();
    // containsKey keeps a null result too: a path found missing is not looked up again, even if it
    // is made later in the same transfer.
    if (!files.containsKey(key)) files.put(key, space.findFile(path));
    return (BIFile)files.get(key);
  }

  private final BDaemonFileSpace space;
  private final HashMap files = new HashMap();
}
