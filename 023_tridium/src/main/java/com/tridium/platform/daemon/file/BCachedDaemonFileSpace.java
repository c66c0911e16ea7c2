package com.tridium.platform.daemon.file;

import java.io.File;
import java.io.IOException;

import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.naming.BLocalHost;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCachedDaemonFileSpace is the file space of a host as its platform daemon serves it. The
 * daemon of this host (local, or at a loopback address) serves the files of its home folder (as its host information tells, else
 * this runtime's home), which are reached and changed here directly, as the same machine's
 * files: "!" paths are in that home, "/" paths from the root.
 */
public class BCachedDaemonFileSpace
  extends BDaemonFileSpace
{
  /**
   * With readonly, every make, delete and move throws IOException; lookups still work.
   */
  public BCachedDaemonFileSpace(BDaemonSession session, boolean cacheFiles, boolean cacheDirs, boolean readonly)
  {
    super("daemonFiles");
    this.session = session;
    this.readonly = readonly;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCachedDaemonFileSpace.class);

  public BDaemonSession getDaemonSession() { return session; }

  /** The daemon's home folder on this machine (the host is this machine: local or a loopback address). */
  public File getHome()
  {
    // Files are reached as this machine's own files, so only a local or loopback host is served; a
    // null host counts as local.
    if (session.getHost() != null && session.getHost() != BLocalHost.INSTANCE && !isLoopback(session.getHost().getHostname()))
      throw new IllegalStateException("No platform daemon serves the files of " + session.getHost());
    String home = null;
    // A failure reading the host's properties, or an empty home, falls back to this runtime's
    // home.
    try { home = session.getHostProperties().getHomeDirectory(); } catch (Exception e) {}
    return home == null || home.length() == 0 ? Sys.getBajaHome() : new File(home);
  }

  private static boolean isLoopback(String host)
  {
    // A name that cannot be resolved counts as not loopback.
    try { return java.net.InetAddress.getByName(host).isLoopbackAddress(); }
    catch (Exception e) { return false; }
  }

  /** The local file of a path of this space, or null for a path it does not serve. */
  public File toLocalFile(FilePath path)
  {
    File f;
    // "!" paths start at the daemon's home and "/" paths at the root. Any other kind of path is
    // not served and gives null.
    if (path.isSysHomeAbsolute()) f = getHome();
    else if (path.getAbsoluteMode() == FilePath.LOCAL_ABSOLUTE) f = new File(File.separator);
    else return null;
    // Each name is added under that start; for example "!stations/a" gives home/stations/a.
    for (int i=0; i<path.depth(); ++i) f = new File(f, path.nameAt(i));
    return f;
  }

  /** The file object of the local file of the path. */
  BIFile make(FilePath path, File f)
  {
    // The store kind follows the disk at this moment: a folder gets a directory store, anything
    // else (even a missing file) a file store.
    return makeFileObject(f.isDirectory() ? new BDaemonDirectoryStore(this, path, f) : new BDaemonFileStore(this, path, f));
  }

  private void writable() throws IOException
  {
    if (readonly) throw new IOException("Daemon file space is read only");
  }

  public BIFile findFile(FilePath path)
  {
    File f = toLocalFile(path);
    // A path that is not served, or not on disk, gives null.
    return f == null || !f.exists() ? null : make(path, f);
  }

  public BIFile[] getChildren(BIFile dir)
  {
    // list() gives null for something that is not a folder or cannot be read; that is taken as no
    // children.
    String[] names = toLocalFile(dir.getFilePath()).list();
    if (names == null) return new BIFile[0];
    // Sorted by name, so the order does not depend on the file system.
    java.util.Arrays.sort(names);
    BIFile[] acc = new BIFile[names.length];
    for (int i=0; i<names.length; ++i)
      acc[i] = make(dir.getFilePath().merge(names[i]), new File(toLocalFile(dir.getFilePath()), names[i]));
    return acc;
  }

  public BIFile makeFile(FilePath path, Context cx)
    throws IOException
  {
    writable();
    File f = toLocalFile(path);
    // The folders above are made first, since createNewFile cannot make them.
    if (f.getParentFile() != null) f.getParentFile().mkdirs();
    // An existing file is kept and returned as it is.
    if (!f.exists() && !f.createNewFile()) throw new IOException("Cannot make file: " + path);
    return make(path, f);
  }

  public BDirectory makeDir(FilePath path, Context cx)
    throws IOException
  {
    writable();
    File f = toLocalFile(path);
    // An existing folder is accepted as it is.
    if (!f.isDirectory() && !f.mkdirs()) throw new IOException("Cannot make directory: " + path);
    return (BDirectory)make(path, f);
  }

  public void delete(FilePath path, Context cx)
    throws IOException
  {
    writable();
    File f = toLocalFile(path);
    // Deleting what is not there is an error here, so callers that allow it check first.
    if (f == null || !f.exists()) throw new IOException("No such file: " + path);
    if (!FileUtil.delete(f)) throw new IOException("Cannot delete: " + path);
  }

  public void move(FilePath from, FilePath to, Context cx)
    throws IOException
  {
    writable();
    File a = toLocalFile(from), b = toLocalFile(to);
    if (a == null || !a.exists()) throw new IOException("No such file: " + from);
    // A move never overwrites: an existing target is an error.
    if (b.exists()) throw new IOException("File exists: " + to);
    // renameTo reports failure only by its result, so a false result becomes an IOException.
    if (!a.renameTo(b)) throw new IOException("Cannot move " + from + " to " + to);
  }

  private final BDaemonSession session;
  private final boolean readonly;
}
