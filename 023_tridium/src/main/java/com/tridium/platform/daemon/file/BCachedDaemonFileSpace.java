package com.tridium.platform.daemon.file;

import java.io.IOException;

import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BLocalHost;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCachedDaemonFileSpace is the file space of a host as its platform daemon serves it. The
 * files of the local host are served from the local file system.
 */
public class BCachedDaemonFileSpace
  extends BDaemonFileSpace
{
  public BCachedDaemonFileSpace(BDaemonSession session, boolean cacheFiles, boolean cacheDirs, boolean readonly)
  {
    super("daemonFiles");
    this.session = session;
    this.readonly = readonly;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCachedDaemonFileSpace.class);

  private BFileSpace local()
  {
    if (session.getHost() != BLocalHost.INSTANCE)
      throw new IllegalStateException("No platform daemon serves the files of " + session.getHost());
    return BFileSystem.INSTANCE;
  }

  private void writable() throws IOException
  {
    if (readonly) throw new IOException("Daemon file space is read only");
  }

  public BIFile findFile(FilePath path) { return local().findFile(path); }

  public BIFile[] getChildren(BIFile dir) { return local().getChildren(dir); }

  public BIFile makeFile(FilePath path, Context cx) throws IOException { writable(); return local().makeFile(path, cx); }

  public BDirectory makeDir(FilePath path, Context cx) throws IOException { writable(); return local().makeDir(path, cx); }

  public void delete(FilePath path, Context cx) throws IOException { writable(); local().delete(path, cx); }

  public void move(FilePath from, FilePath to, Context cx) throws IOException { writable(); local().move(from, to, cx); }

  private final BDaemonSession session;
  private final boolean readonly;
}
