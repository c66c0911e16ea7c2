package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BFileSystem is the space of the local files, reached with
 * "local:|file:".  File paths map to java.io.File as follows:
 * <pre>
 *   !a/b      the sys home directory (baja.home) / a / b
 *   ^a/b      the station home directory / a / b
 *   /a/b      the root of the local file system / a / b
 *   //h/a/b   the network share //h/a/b
 *   a/b       relative to the sys home directory
 * </pre>
 * Its nav children are the sys home ("!") and, when there is
 * one, the station home ("^").
 */
public class BFileSystem
  extends BFileSpace
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  protected BFileSystem()
  {
    super("file", LexiconText.make("baja", "nav.files"));
  }

////////////////////////////////////////////////////////////////
// Local Files
////////////////////////////////////////////////////////////////

  /**
   * Map a file path to the local file.  Throws
   * UnresolvedException for a relative path with backups, or
   * a station home path when there is no station home.
   */
  public File pathToLocalFile(FilePath path)
  {
    File base;
    switch (path.getAbsoluteMode())
    {
      case FilePath.SYS_HOME_ABSOLUTE:
        base = Sys.getBajaHome();
        break;
      case FilePath.STATION_HOME_ABSOLUTE:
        base = Sys.getStationHome();
        // A station home path fails here rather than being mapped under some other base.
        if (base == null) throw new UnresolvedException("No station home: " + path);
        break;
      case FilePath.LOCAL_ABSOLUTE:
        base = new File(File.separator);
        break;
      case FilePath.AUTHORITY_ABSOLUTE:
        // Two separators and the authority give the share root, so "//h/a" becomes //h/a.
        base = new File(File.separator + File.separator + path.getAuthority());
        break;
      default:
        // A relative path with backups is refused rather than resolved against the sys home.
        if (path.getBackupDepth() > 0)
          throw new UnresolvedException("Cannot resolve backups: " + path);
        base = Sys.getBajaHome();
        break;
    }
    File f = base;
    // Each name is appended below the base, so "!a/b" gives baja home/a/b.
    for (int i=0; i<path.depth(); ++i)
      f = new File(f, path.nameAt(i));
    return f;
  }

  /**
   * Map a local file to a file path: under the station home
   * it is "^...", else under the sys home "!...", else "/...".
   */
  public FilePath localFileToPath(File file)
  {
    File abs = file.getAbsoluteFile();
    // The station home is tried first, so a station home that lies inside the sys home still maps
    // to "^..." rather than "!...".
    String rel = relative(Sys.getStationHome(), abs);
    if (rel != null) return new FilePath("^" + rel);
    rel = relative(Sys.getBajaHome(), abs);
    if (rel != null) return new FilePath("!" + rel);
    // A file outside both homes keeps its full path with '/' separators, so C:\x\y gives
    // "/C:/x/y".
    String s = abs.getPath().replace(File.separatorChar, '/');
    if (!s.startsWith("/")) s = "/" + s;
    return new FilePath(s);
  }

  /**
   * Map a local file to its absolute ord in this file space.
   */
  public javax.baja.naming.BOrd localFileToOrd(File file)
  {
    return getAbsoluteOrd(localFileToPath(file));
  }

  private static String relative(File dir, File file)
  {
    if (dir == null) return null;
    // Only dir is made absolute here; file must already be absolute, as localFileToPath passes it.
    String d = dir.getAbsolutePath();
    String f = file.getPath();
    // The home itself maps to "", giving the path "^" or "!".
    if (f.equals(d)) return "";
    // The trailing separator keeps a sibling such as /home2 from matching /home.
    if (!d.endsWith(File.separator)) d = d + File.separator;
    if (!f.startsWith(d)) return null;
    return f.substring(d.length()).replace(File.separatorChar, '/');
  }

  /**
   * Get the station home directory, or null if there is none.
   */
  public BDirectory getStationHome()
  {
    File home = Sys.getStationHome();
    // A station home that is not an existing directory counts as none.
    if (home == null || !home.isDirectory()) return null;
    return (BDirectory)findFile(new FilePath("^"));
  }

  /**
   * Get the sys home directory.
   */
  public BDirectory getSysHome()
  {
    return (BDirectory)findFile(new FilePath("!"));
  }

////////////////////////////////////////////////////////////////
// BFileSpace
////////////////////////////////////////////////////////////////

  public BIFile findFile(FilePath path)
  {
    File f;
    try
    {
      // A path that cannot be mapped (backups, no station home) is reported as not found, not
      // thrown.
      f = pathToLocalFile(path);
    }
    catch (UnresolvedException e)
    {
      return null;
    }
    if (!f.exists()) return null;
    return makeFileObject(this, path, f);
  }

  public BIFile[] getChildren(BIFile dir)
  {
    // Unlike findFile, a directory path that cannot be mapped throws UnresolvedException here.
    return listLocal(this, dir.getFilePath(), pathToLocalFile(dir.getFilePath()));
  }

  public BIFile makeFile(FilePath path, Context cx)
    throws IOException
  {
    return makeLocalFile(this, path, pathToLocalFile(path));
  }

  public BDirectory makeDir(FilePath path, Context cx)
    throws IOException
  {
    return makeLocalDir(this, path, pathToLocalFile(path));
  }

  public void delete(FilePath path, Context cx)
    throws IOException
  {
    deleteLocal(pathToLocalFile(path));
  }

  public void move(FilePath from, FilePath to, Context cx)
    throws IOException
  {
    moveLocal(pathToLocalFile(from), pathToLocalFile(to));
  }

////////////////////////////////////////////////////////////////
// Local file support (shared with BScopedFileSpace)
////////////////////////////////////////////////////////////////

  /**
   * Make the file object for a local file.
   */
  static BIFile makeFileObject(BFileSpace space, FilePath path, File f)
  {
    return makeFileObject(new BLocalFileStore(space, path, f));
  }

  static BIFile[] listLocal(BFileSpace space, FilePath dirPath, File dir)
  {
    // list() is null when dir is not a directory or cannot be read; that gives an empty listing.
    String[] names = dir.list();
    if (names == null) return new BIFile[0];
    Arrays.sort(names);
    BIFile[] files = new BIFile[names.length];
    int n = 0;
    for (int i=0; i<names.length; ++i)
    {
      // Names FilePath rejects are skipped, so the result may be shorter than the listing.
      if (!FilePath.isValidName(names[i])) continue;
      files[n++] = makeFileObject(space, dirPath.merge(names[i]), new File(dir, names[i]));
    }
    BIFile[] result = new BIFile[n];
    System.arraycopy(files, 0, result, 0, n);
    // The final order is BIFile's compareTo, which is the order callers see.
    Arrays.sort(result);
    return result;
  }

  static BIFile makeLocalFile(BFileSpace space, FilePath path, File f)
    throws IOException
  {
    // An existing directory at the path is an error, never returned as a file.
    if (f.isDirectory()) throw new IOException("Is a directory: " + path);
    if (!f.exists())
    {
      File parent = f.getParentFile();
      // Missing parents are made first, since createNewFile cannot make them.
      if (parent != null && !parent.isDirectory() && !parent.mkdirs())
        throw new IOException("Cannot make directory: " + parent);
      // createNewFile returns false if the file already exists, for example when it was made
      // meanwhile; only a file that is still missing is an error.
      if (!f.createNewFile() && !f.exists())
        throw new IOException("Cannot make file: " + path);
    }
    return makeFileObject(space, path, f);
  }

  static BDirectory makeLocalDir(BFileSpace space, FilePath path, File f)
    throws IOException
  {
    // mkdirs returns false if the directory was made meanwhile, so isDirectory is checked again; a
    // plain file at the path still fails.
    if (!f.isDirectory() && !f.mkdirs() && !f.isDirectory())
      throw new IOException("Cannot make directory: " + path);
    // The cast holds because makeFileObject returns a BDirectory for every directory store.
    return (BDirectory)makeFileObject(space, path, f);
  }

  static void deleteLocal(File f)
    throws IOException
  {
    if (!f.exists()) throw new IOException("No such file: " + f);
    if (!FileUtil.delete(f)) throw new IOException("Cannot delete: " + f);
  }

  static void moveLocal(File from, File to)
    throws IOException
  {
    if (!from.exists()) throw new IOException("No such file: " + from);
    // An existing target is never overwritten.
    if (to.exists()) throw new IOException("File exists: " + to);
    File parent = to.getParentFile();
    // If the parent cannot be made, the rename fails and the copy below throws.
    if (parent != null && !parent.isDirectory()) parent.mkdirs();
    if (from.renameTo(to)) return;
    // rename fails across file systems: copy and delete
    FileUtil.copy(from, to);
    // If this delete fails, the file exists at both from and to.
    if (!FileUtil.delete(from)) throw new IOException("Cannot delete after copy: " + from);
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  public boolean hasNavChildren() { return true; }

  /**
   * The nav children are the sys home "!" and station home "^".
   */
  public BINavNode getNavChild(String name)
  {
    if (name.equals("!")) return getSysHome();
    if (name.equals("^")) return getStationHome();
    return null;
  }

  public BINavNode[] getNavChildren()
  {
    BDirectory sys = getSysHome();
    BDirectory station = getStationHome();
    // Either home may be missing; the array holds only those that exist, sys home first.
    if (sys == null) return station == null ? new BINavNode[0] : new BINavNode[] { station };
    if (station == null) return new BINavNode[] { sys };
    return new BINavNode[] { sys, station };
  }

  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFileSystem.class);

  /**
   * The local file system; it is hung under the local host.
   */
  public static final BFileSystem INSTANCE = new BFileSystem();

  /**
   * The context of the current thread's file system work, set
   * for example while a file writes its spy page.
   */
  public static final ThreadLocal threadLocalContext = new ThreadLocal();

  static
  {
    // INSTANCE is declared above this block, so it is already made when it is hung under the local
    // host.
    BLocalHost.INSTANCE.addNavChild(INSTANCE);
  }

  private static final BIcon icon = BIcon.std("files.png");
}
