package com.tridium.platform.daemon.file;

import java.io.File;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaemonDirectoryStore is the store of a folder that a platform daemon serves: its children
 * are read from the daemon each time it is asked (reset forgets what was read).
 */
public class BDaemonDirectoryStore
  extends BDaemonFileStore
{
  public BDaemonDirectoryStore(BCachedDaemonFileSpace space, FilePath path, File file)
  {
    super(space, path, file);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonDirectoryStore.class);

  /** The store of the folder of the path in the space, or null where there is no such folder. */
  public static BDaemonDirectoryStore make(BDaemonFileSpace space, FilePath path)
  {
    // A path that is missing, or that is not a folder, gives null.
    BIFile f = space.findFile(path, BCacheAccessPolicy.forceFetch);
    return f != null && f.getStore() instanceof BDaemonDirectoryStore ? (BDaemonDirectoryStore)f.getStore() : null;
  }

  /** As make(space, path); the caching choices are the space's. */
  public static BDaemonDirectoryStore make(BDaemonFileSpace space, FilePath path, boolean cacheFiles, boolean cacheDirs,
                                           boolean recurse, Object listener)
  {
    // The caching flags, recurse and listener do not change the result.
    return make(space, path);
  }

  /** The stores of the folder's files. */
  public Array getChildren(BCacheAccessPolicy policy)
  {
    // The folder is listed again on each call, whatever the policy, in name order.
    BIFile[] kids = getFileSpace().getChildren(getFileSpace().findFile(getFilePath()));
    Array acc = new Array(javax.baja.file.BIFileStore.class);
    // The list holds the children's stores, not the files.
    for (int i=0; i<kids.length; ++i) acc.add(kids[i].getStore());
    return acc;
  }

  /** The folder's path on the daemon's host. */
  public String getLocalPath() { return getLocalFile().getAbsolutePath(); }

  /** Forgets what was read of the folder: the next listing reads it again. */
  public void reset() {}
}
