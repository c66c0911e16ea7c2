package javax.baja.file;

import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BPermissions;
import javax.baja.space.BSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BFileSpace is a space of files and directories, each named by
 * a FilePath.  Subclasses supply where the files live.
 */
public abstract class BFileSpace
  extends BSpace
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BFileSpace(String name, LexiconText lexText, BOrd ordInSession)
  {
    // The ord in session is kept by BSpace; BFileSpace uses it as the base of every file ord built
    // by getOrdInSession(FilePath).
    super(name, lexText, ordInSession);
  }

  public BFileSpace(String name, LexiconText lexText)
  {
    super(name, lexText);
  }

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  /**
   * Find the file at the path, or return null if there is none.
   */
  public abstract BIFile findFile(FilePath path);

  /**
   * Get the files in a directory.
   */
  public abstract BIFile[] getChildren(BIFile dir);

  /**
   * Create the file at the path (and any missing directory
   * above it) if it does not exist, and return it.
   */
  public abstract BIFile makeFile(FilePath path, Context cx)
    throws IOException;

  /**
   * Create the directory at the path (and any missing one
   * above it) if it does not exist, and return it.
   */
  public abstract BDirectory makeDir(FilePath path, Context cx)
    throws IOException;

  /**
   * Delete the file at the path; a directory is deleted with
   * all it contains.
   */
  public abstract void delete(FilePath path, Context cx)
    throws IOException;

  /**
   * Move (rename) the file at from to the path to.
   */
  public abstract void move(FilePath from, FilePath to, Context cx)
    throws IOException;

  /**
   * Move (rename) the file at from to the path to, without a context.
   */
  public void move(FilePath from, FilePath to)
    throws IOException
  {
    move(from, to, null);
  }

  /**
   * Find the file at the path, or throw UnresolvedException.
   */
  public BIFile resolveFile(FilePath path)
    throws UnresolvedException
  {
    BIFile file = findFile(path);
    // The message is the path text, so the caller sees which path did not resolve.
    if (file == null) throw new UnresolvedException(String.valueOf(path));
    return file;
  }

  /** The files of the space's root ("/"), or none where it has no root. */
  public BIFile[] listFiles()
  {
    // A space without a "/" file gives an empty array, never null, so callers can loop without a
    // check.
    BIFile root = findFile(new FilePath("/"));
    return root == null ? new BIFile[0] : getChildren(root);
  }

  /**
   * Get the named file of a directory, or null.
   */
  public BIFile getChild(BIFile dir, String name)
  {
    // An invalid name gives null before any merge, so only names FilePath accepts are ever looked
    // up.
    if (!FilePath.isValidName(name)) return null;
    return findFile(dir.getFilePath().merge(name));
  }

  /**
   * These overloads pass a null context, the same as a call made without a user.
   */
  public BIFile makeFile(FilePath path)
    throws IOException
  {
    return makeFile(path, null);
  }

  public BDirectory makeDir(FilePath path)
    throws IOException
  {
    return makeDir(path, null);
  }

  public void delete(FilePath path)
    throws IOException
  {
    delete(path, null);
  }

  /**
   * Get the permissions of the context's user on the file at
   * the path, or on its closest existing directory.  Without
   * a user all permissions are granted.
   */
  public BPermissions getPermissionsFor(FilePath path, Context cx)
  {
    // Without a context or user there is no one to check against, so all permissions are granted.
    if (cx == null || cx.getUser() == null) return BPermissions.all;
    // Walk up from the path to its first existing file, so a file that is not yet made gets the
    // permissions of the directory above it.
    for (FilePath p = path; p != null; p = p.getParent())
    {
      BIFile f = findFile(p);
      if (f != null) return f.getPermissions(cx);
    }
    // Nothing on the chain up to the top exists, so nothing is granted.
    return BPermissions.none;
  }

  /**
   * Make the file object for a store: a BDirectory for a
   * directory, else an instance of the file type registered
   * for its extension, or a BDataFile.
   */
  protected static BIFile makeFileObject(BIFileStore store)
  {
    FilePath path = store.getFilePath();
    if (store.isDirectory())
    {
      // Only the home directories themselves (depth 0 under "!" or "^") get a display name; deeper
      // directories use the default one.
      if (path.depth() == 0 && path.isSysHomeAbsolute())
        return new BDirectory(store, LexiconText.make("baja", "nav.sysHome"));
      if (path.depth() == 0 && path.isStationHomeAbsolute())
        return new BDirectory(store, LexiconText.make("baja", "nav.stationHome"));
      return new BDirectory(store);
    }
    // A file without an extension is always a BDataFile.
    String ext = store.getExtension();
    if (ext.length() > 0)
    {
      try
      {
        TypeInfo info = Sys.getRegistry().getFileTypeForExtension(ext);
        BObject obj = info.getInstance();
        // A registered type that is not a file, or is a directory type, falls through, so a data
        // store never becomes a directory object.
        if (obj instanceof BAbstractFile && !(obj instanceof BDirectory))
        {
          ((BAbstractFile)obj).setStore(store);
          return (BIFile)obj;
        }
      }
      catch (Exception e)
      {
        // a type which cannot be made gives a plain data file
      }
    }
    return new BDataFile(store);
  }

////////////////////////////////////////////////////////////////
// Ords
////////////////////////////////////////////////////////////////

  /**
   * Get the absolute ord of the file at the path.
   */
  public BOrd getAbsoluteOrd(FilePath path)
  {
    return appendFilePathToOrd(getAbsoluteOrd(), path);
  }

  /**
   * Get the ord relative to the host of the file at the path.
   */
  public BOrd getOrdInHost(FilePath path)
  {
    return appendFilePathToOrd(getOrdInHost(), path);
  }

  /**
   * Get the ord relative to the session of the file at the path.
   */
  public BOrd getOrdInSession(FilePath path)
  {
    return appendFilePathToOrd(getOrdInSession(), path);
  }

  /**
   * Append a file path to an ord of this space.  The default
   * appends the path as a query and normalizes, so that
   * "local:|file:" and "file:^a" give "local:|file:^a".
   * Return null if the ord is null.
   */
  protected BOrd appendFilePathToOrd(BOrd ord, FilePath path)
  {
    if (ord == null) return null;
    return BOrd.make(ord, path).normalize();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFileSpace.class);
}
