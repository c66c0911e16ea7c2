package javax.baja.file;

import java.io.File;
import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BScopedFileSpace gives access to the part of the local file
 * system which lies under a scope path (such as "!").  Paths
 * given to it are first mapped to absolute paths of the local
 * file system by scopedPathToAbsPath; a path which maps to
 * null, or to a file outside the scope, is not reachable.
 * Its files carry absolute paths and belong to this space, so
 * browsing from them stays within the scope.  Their ords are
 * those of the same files in BFileSystem.
 */
public abstract class BScopedFileSpace
  extends BFileSpace
{
  protected BScopedFileSpace(FilePath scope, String name, LexiconText lexText)
  {
    super(name, lexText);
    this.scope = scope;
  }

  /**
   * Get the scope path.
   */
  public FilePath getScope() { return scope; }

  /**
   * Map a path given to this space to an absolute path of the
   * local file system, or return null if it is out of scope.
   */
  protected abstract FilePath scopedPathToAbsPath(FilePath scopedPath);

  /**
   * Return true if the absolute path lies within the scope:
   * its local file, with links and backups resolved, is the
   * scope directory or under it.
   */
  public boolean inScope(FilePath absPath)
  {
    try
    {
      // Canonical paths resolve links and "..", so neither can carry a path out of the scope
      // unseen.
      String s = BFileSystem.INSTANCE.pathToLocalFile(scope).getCanonicalPath();
      String p = BFileSystem.INSTANCE.pathToLocalFile(absPath).getCanonicalPath();
      if (p.equals(s)) return true;
      // The trailing separator stops /a/scope2 from matching the scope /a/scope.
      if (!s.endsWith(File.separator)) s = s + File.separator;
      return p.startsWith(s);
    }
    catch (Exception e)
    {
      // Any failure to map or canonicalize, such as no station home, counts as out of scope.
      return false;
    }
  }

  /**
   * Map a scoped path to its absolute path, or throw
   * UnresolvedException if it is out of scope.
   */
  private FilePath toAbs(FilePath path)
  {
    FilePath abs = scopedPathToAbsPath(path);
    // A null mapping and an out-of-scope path fail alike.
    if (abs == null || !inScope(abs))
      throw new UnresolvedException("File path is out of scope: " + path.getBody());
    return abs;
  }

////////////////////////////////////////////////////////////////
// BFileSpace
////////////////////////////////////////////////////////////////

  public BIFile findFile(FilePath path)
  {
    FilePath abs = scopedPathToAbsPath(path);
    // Out of scope gives null here, not an exception, as findFile promises.
    if (abs == null || !inScope(abs)) return null;
    File f = BFileSystem.INSTANCE.pathToLocalFile(abs);
    if (!f.exists()) return null;
    // The object belongs to this space but carries the absolute path, so browsing from it comes
    // back here and stays in scope.
    return BFileSystem.makeFileObject(this, abs, f);
  }

  public BIFile[] getChildren(BIFile dir)
  {
    // The directory's path is already absolute, so scopedPathToAbsPath must map absolute paths in
    // scope too, or listing throws.
    FilePath abs = toAbs(dir.getFilePath());
    return BFileSystem.listLocal(this, abs, BFileSystem.INSTANCE.pathToLocalFile(abs));
  }

  public BIFile makeFile(FilePath path, Context cx)
    throws IOException
  {
    FilePath abs = toAbs(path);
    return BFileSystem.makeLocalFile(this, abs, BFileSystem.INSTANCE.pathToLocalFile(abs));
  }

  public BDirectory makeDir(FilePath path, Context cx)
    throws IOException
  {
    FilePath abs = toAbs(path);
    return BFileSystem.makeLocalDir(this, abs, BFileSystem.INSTANCE.pathToLocalFile(abs));
  }

  public void delete(FilePath path, Context cx)
    throws IOException
  {
    BFileSystem.deleteLocal(BFileSystem.INSTANCE.pathToLocalFile(toAbs(path)));
  }

  public void move(FilePath from, FilePath to, Context cx)
    throws IOException
  {
    // Both ends are checked, so a move can neither take a file from outside the scope nor put one
    // there.
    BFileSystem.moveLocal(BFileSystem.INSTANCE.pathToLocalFile(toAbs(from)),
                          BFileSystem.INSTANCE.pathToLocalFile(toAbs(to)));
  }

  /**
   * The ord of a file is that of the same file in BFileSystem.
   */
  public BOrd getAbsoluteOrd(FilePath path) { return BFileSystem.INSTANCE.getAbsoluteOrd(path); }

  public BOrd getOrdInHost(FilePath path) { return BFileSystem.INSTANCE.getOrdInHost(path); }

  public BOrd getOrdInSession(FilePath path) { return BFileSystem.INSTANCE.getOrdInSession(path); }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  public boolean hasNavChildren() { return true; }

  /**
   * The nav child is the scope directory.
   */
  public BINavNode getNavChild(String name)
  {
    // The scope itself goes through scopedPathToAbsPath; if it does not map in scope there is no
    // nav child.
    BIFile root = findFile(scope);
    if (root != null && root.getNavName().equals(name)) return root;
    return null;
  }

  public BINavNode[] getNavChildren()
  {
    BIFile root = findFile(scope);
    return root == null ? new BINavNode[0] : new BINavNode[] { root };
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BScopedFileSpace.class);

  private FilePath scope;
}
