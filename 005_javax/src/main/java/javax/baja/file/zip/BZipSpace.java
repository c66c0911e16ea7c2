package javax.baja.file.zip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nav.BINavNode;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BZipSpace is a readonly file space over the entries of a zip
 * archive.  The path of an entry "a/b.txt" is "/a/b.txt" (any
 * authority of a path given to it is ignored, so "//x/a/b.txt"
 * finds the same entry).  Directories are those listed in the
 * archive and those implied by the entry names.
 */
public class BZipSpace
  extends BFileSpace
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Construct over the zip file; ord is the ord of the space
   * in its session, such as "module://baja".  A null zip file
   * gives an empty space.
   */
  public BZipSpace(BOrd ord, ZipFile zip)
  {
    // The space's name comes from the last query of its ord.
    super(nameOf(ord), null, ord);
    this.zip = zip;
    OrdQuery[] q = ord.parse();
    // Every FilePath this space makes uses this scheme, so the paths it hands out match its own
    // ord.
    this.scheme = q.length == 0 ? "zip" : q[q.length-1].getScheme();
    index();
  }

  /**
   * The name is the last segment of the last query body, with trailing slashes dropped: a body
   * "//baja/" gives "baja". A body with no segment gives the scheme.
   */
  private static String nameOf(BOrd ord)
  {
    OrdQuery[] q = ord.parse();
    if (q.length == 0) return "zip";
    String body = q[q.length-1].getBody();
    while (body.endsWith("/")) body = body.substring(0, body.length()-1);
    int slash = body.lastIndexOf('/');
    String name = slash < 0 ? body : body.substring(slash+1);
    return name.length() == 0 ? q[q.length-1].getScheme() : name;
  }

  /**
   * Build the map of directories to their children.
   */
  private void index()
  {
    // The root "" always exists, even for a null or empty archive. It also ends the recursion of
    // addChild() at the top.
    dirs.put("", new TreeSet());
    if (zip == null) return;
    for (Enumeration e = zip.entries(); e.hasMoreElements(); )
    {
      ZipEntry entry = (ZipEntry)e.nextElement();
      String name = entry.getName();
      // A name ending in "/" is a directory entry. Names made only of slashes are skipped.
      boolean dir = name.endsWith("/");
      while (name.endsWith("/")) name = name.substring(0, name.length()-1);
      if (name.length() == 0) continue;
      if (dir) addDir(name);
      else
      {
        // With duplicate names, the later entry replaces the earlier one.
        entries.put(name, entry);
        addChild(name);
      }
    }
  }

  private void addDir(String path)
  {
    // An existing directory is not added again. This stops the walk up the parents once it reaches
    // a known directory.
    if (dirs.containsKey(path)) return;
    dirs.put(path, new TreeSet());
    addChild(path);
  }

  /**
   * Adds the last name under its parent and creates implied parents: "a/b/c.txt" adds the
   * directories "a" and "a/b".
   */
  private void addChild(String path)
  {
    int slash = path.lastIndexOf('/');
    String parent = slash < 0 ? "" : path.substring(0, slash);
    addDir(parent);
    ((TreeSet)dirs.get(parent)).add(path.substring(slash+1));
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the zip file, or null.
   */
  public ZipFile getZipFile() { return zip; }

  /**
   * List the files at the top of the archive.
   */
  public BIFile[] listFiles()
  {
    BIFile root = findFile(new FilePath(scheme, "/"));
    return root == null ? new BIFile[0] : getChildren(root);
  }

  /**
   * The map key joins the names with "/" and has no leading slash: "/a/b.txt" gives "a/b.txt", and
   * the root gives "".
   */
  private static String key(FilePath path)
  {
    StringBuffer s = new StringBuffer();
    for (int i=0; i<path.depth(); ++i)
    {
      if (i > 0) s.append('/');
      s.append(path.nameAt(i));
    }
    return s.toString();
  }

  private FilePath pathOf(String key)
  {
    return new FilePath(scheme, "/" + key);
  }

////////////////////////////////////////////////////////////////
// BFileSpace
////////////////////////////////////////////////////////////////

  public BIFile findFile(FilePath path)
  {
    // A relative path that climbs with ".." never names an entry.
    if (path.isRelative() && path.getBackupDepth() > 0) return null;
    String key = key(path);
    // Directories are checked first, so a name that is both a directory and a file entry resolves
    // to the directory.
    if (dirs.containsKey(key))
      return new BDirectory(new BZipFileDirectory(this, pathOf(key)));
    ZipEntry entry = (ZipEntry)entries.get(key);
    if (entry == null) return null;
    // Every lookup makes new store and file objects; nothing is cached.
    return makeFile(new BZipFileEntry(this, pathOf(key), entry));
  }

  /**
   * Make the file object of an entry.
   */
  protected BIFile makeFile(BZipFileEntry store)
  {
    return makeFileObject(store);
  }

  public BIFile[] getChildren(BIFile dir)
  {
    String key = key(dir.getFilePath());
    TreeSet kids = (TreeSet)dirs.get(key);
    // A file, or a path not in the archive, has no children.
    if (kids == null) return new BIFile[0];
    ArrayList list = new ArrayList();
    for (java.util.Iterator it = kids.iterator(); it.hasNext(); )
    {
      String name = (String)it.next();
      BIFile f = findFile(pathOf(key.length() == 0 ? name : key + "/" + name));
      if (f != null) list.add(f);
    }
    BIFile[] result = (BIFile[])list.toArray(new BIFile[list.size()]);
    // The result is reordered by the files' own ordering rather than the TreeSet's name order, so
    // the file objects must be Comparable.
    java.util.Arrays.sort(result);
    return result;
  }

  public BIFile makeFile(FilePath path, Context cx)
    throws IOException
  {
    throw new IOException("Zip space is readonly: " + path);
  }

  public BDirectory makeDir(FilePath path, Context cx)
    throws IOException
  {
    throw new IOException("Zip space is readonly: " + path);
  }

  public void delete(FilePath path, Context cx)
    throws IOException
  {
    throw new IOException("Zip space is readonly: " + path);
  }

  public void move(FilePath from, FilePath to, Context cx)
    throws IOException
  {
    throw new IOException("Zip space is readonly: " + from);
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  public boolean hasNavChildren() { return true; }

  public BINavNode getNavChild(String name)
  {
    // Only one name is looked up, so navigation starts from the root one level at a time.
    if (!FilePath.isValidName(name)) return null;
    return findFile(pathOf(name));
  }

  public BINavNode[] getNavChildren()
  {
    return listFiles();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BZipSpace.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private ZipFile zip;
  private String scheme;
  private HashMap dirs = new HashMap();
  private HashMap entries = new HashMap();
}
