package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * FileUtil holds file helpers: copying streams and files,
 * deleting directory trees and keeping numbered backups.
 */
public class FileUtil
{

////////////////////////////////////////////////////////////////
// Streams
////////////////////////////////////////////////////////////////

  /**
   * Copy everything from in to out.  Neither stream is closed.
   */
  public static long pipe(InputStream in, OutputStream out)
    throws IOException
  {
    byte[] buf = new byte[8192];
    long total = 0;
    int n;
    // read returns -1 at the end; a read of 0 bytes writes nothing and the loop goes on.
    while ((n = in.read(buf)) >= 0)
    {
      out.write(buf, 0, n);
      total += n;
    }
    out.flush();
    return total;
  }

  /**
   * Copy size bytes (fewer if in ends first) from in to out.
   * Neither stream is closed.  Returns the count copied.
   */
  public static long pipe(InputStream in, long size, OutputStream out)
    throws IOException
  {
    byte[] buf = new byte[8192];
    long total = 0;
    while (total < size)
    {
      // Never ask for more than remains, so no byte past size is taken from in; the cast fits
      // since the value is at most 8192.
      int n = in.read(buf, 0, (int)Math.min(buf.length, size - total));
      // A short stream ends the copy early; the return value tells how much came.
      if (n < 0) break;
      out.write(buf, 0, n);
      total += n;
    }
    out.flush();
    return total;
  }

  /**
   * The extension of the last segment of a path or uri (after its
   * last '.', without any "?query" or "#fragment"), or null if it
   * has none.
   */
  public static String getExtension(String path)
  {
    if (path == null) return null;
    // The query and fragment are cut first so their dots are not taken: "a/b.txt?x=1.2#f" gives
    // "txt".
    int cut = path.indexOf('?');
    if (cut >= 0) path = path.substring(0, cut);
    cut = path.indexOf('#');
    if (cut >= 0) path = path.substring(0, cut);
    String name = path.substring(path.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    // A trailing dot gives null, but a leading one does not: ".cfg" gives "cfg".
    if (dot < 0 || dot == name.length() - 1) return null;
    return name.substring(dot + 1);
  }

  /**
   * The last segment of a path without its extension (what follows
   * its last '.').
   */
  public static String getBase(String path)
  {
    String name = path.substring(path.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    // A dot at index 0 does not start an extension: ".cfg" stays ".cfg", "a.b.c" gives "a.b".
    return dot <= 0 ? name : name.substring(0, dot);
  }

  /**
   * Copy the contents of one file to another.
   */
  public static void pipe(BIFile from, BIFile to)
    throws IOException
  {
    InputStream in = from.getInputStream();
    try
    {
      // out is opened inside the outer try, so in is closed even if opening out fails.
      OutputStream out = to.getOutputStream();
      try
      {
        pipe(in, out);
      }
      finally
      {
        out.close();
      }
    }
    finally
    {
      in.close();
    }
  }

////////////////////////////////////////////////////////////////
// Local files
////////////////////////////////////////////////////////////////

  /**
   * Copy a local file or directory tree.
   */
  public static void copy(File from, File to)
    throws IOException
  {
    if (from.isDirectory())
    {
      // An existing target directory is copied into, not cleared first.
      if (!to.isDirectory() && !to.mkdirs()) throw new IOException("Cannot make directory: " + to);
      String[] names = from.list();
      if (names == null) throw new IOException("Cannot list: " + from);
      for (int i=0; i<names.length; ++i)
        copy(new File(from, names[i]), new File(to, names[i]));
      return;
    }
    InputStream in = new FileInputStream(from);
    try
    {
      OutputStream out = new FileOutputStream(to);
      try
      {
        pipe(in, out);
      }
      finally
      {
        out.close();
      }
    }
    finally
    {
      in.close();
    }
    // The copy keeps the modified time of the source.
    to.setLastModified(from.lastModified());
  }

  /**
   * Move a local file or directory tree: renamed when it can be, else copied and deleted.
   */
  public static void move(File from, File to)
    throws IOException
  {
    // Rename fails across file systems, among other cases; then copy and delete.
    if (from.renameTo(to)) return;
    copy(from, to);
    if (!delete(from)) throw new IOException("Cannot delete: " + from);
  }

  /**
   * Delete a file, or a directory with everything in it.
   * Return true if the file no longer exists.
   */
  public static boolean delete(File f)
    throws IOException
  {
    if (f == null) return true;
    if (f.isDirectory())
    {
      // listFiles is null on an I/O error; only f itself is then deleted, which fails for a
      // non-empty directory.
      File[] kids = f.listFiles();
      if (kids != null)
        for (int i=0; i<kids.length; ++i)
          delete(kids[i]);
    }
    // A file already gone counts as deleted, so deleting a missing file returns true.
    return f.delete() || !f.exists();
  }

////////////////////////////////////////////////////////////////
// Backups
////////////////////////////////////////////////////////////////

  /**
   * Get the backups of the file named base (for example
   * "config" for "config.bog") in the directory, newest first.
   * A backup is named "&lt;base&gt;_backup_&lt;yyMMdd_HHmmss&gt;[.ext]".
   */
  public static File[] getBackups(File dir, String base)
  {
    File[] files = dir == null ? null : dir.listFiles();
    if (files == null) return new File[0];
    // For base "config" the prefix is "config_backup_"; backups of every extension match.
    String prefix = base + BACKUP;
    ArrayList list = new ArrayList();
    for (int i=0; i<files.length; ++i)
      if (files[i].isFile() && files[i].getName().startsWith(prefix))
        list.add(files[i]);
    File[] result = (File[])list.toArray(new File[list.size()]);
    // the time stamp in the name sorts in time order
    Arrays.sort(result);
    // Reverse the ascending sort so the newest comes first.
    for (int i=0, j=result.length-1; i<j; ++i, --j)
    {
      File t = result[i]; result[i] = result[j]; result[j] = t;
    }
    return result;
  }

  /**
   * Rename the file to a new backup name beside it, keeping all
   * earlier backups.  Return the backup file.
   */
  public static File renameToBackup(File file)
    throws IOException
  {
    return renameToBackup(file, -1);
  }

  /**
   * Rename the file to a new backup name beside it, then delete
   * the oldest backups so that at most maxBackups remain (a
   * negative maxBackups keeps all).  Return the backup file.
   */
  public static File renameToBackup(File file, int maxBackups)
    throws IOException
  {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // A leading dot belongs to the base, and ext keeps its dot: "config.bog" gives "config" and
    // ".bog".
    String base = dot > 0 ? name.substring(0, dot) : name;
    String ext = dot > 0 ? name.substring(dot) : "";

    String stamp;
    // SimpleDateFormat is not meant for use by several threads at once, so the shared instance is
    // used under its own lock.
    synchronized (STAMP)
    {
      stamp = STAMP.format(new Date());
    }
    File dir = file.getAbsoluteFile().getParentFile();
    File backup = new File(dir, base + BACKUP + stamp + ext);
    // Backups made within the same second get "_1", "_2", ..., so none is overwritten; the suffix
    // also sorts after the plain stamp, keeping newest first.
    for (int i=1; backup.exists(); ++i)
      backup = new File(dir, base + BACKUP + stamp + "_" + i + ext);

    if (!file.renameTo(backup))
      throw new IOException("Cannot rename " + file + " to " + backup);

    // Only backups with the same extension are counted, newest first, and the new backup is never
    // deleted.
    if (maxBackups >= 0)
    {
      File[] backups = getBackups(dir, base);
      int kept = 0;
      for (int i=0; i<backups.length; ++i)
      {
        String rest = backups[i].getName().substring(base.length() + BACKUP.length());
        int d = rest.indexOf('.');
        if (!(d < 0 ? "" : rest.substring(d)).equals(ext)) continue;
        // With maxBackups 2 and four matching backups, the two oldest are deleted; failed deletes
        // are ignored.
        if (++kept > maxBackups && !backups[i].equals(backup)) backups[i].delete();
      }
    }
    return backup;
  }

  private static final String BACKUP = "_backup_";
  private static final SimpleDateFormat STAMP = new SimpleDateFormat("yyMMdd_HHmmss");
}
