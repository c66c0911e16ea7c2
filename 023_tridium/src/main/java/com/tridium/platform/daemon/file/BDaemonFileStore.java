package com.tridium.platform.daemon.file;

import java.io.File;

import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaemonFileStore is the store of a file that a platform daemon serves.
 */
public class BDaemonFileStore
  extends BLocalFileStore
{
  public BDaemonFileStore(BCachedDaemonFileSpace space, FilePath path, File file)
  {
    // Reads and writes go straight to the local file, as for any local file store.
    super(space, path, file);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonFileStore.class);
}
