package javax.baja.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * BAbstractFileStore is the base of the file stores: it keeps
 * the space and path of the file and implements the members
 * which follow from the streams.
 */
public abstract class BAbstractFileStore
  extends BObject
  implements BIFileStore
{
  public BAbstractFileStore(BFileSpace space, FilePath path)
  {
    this.space = space;
    this.path = path;
  }

////////////////////////////////////////////////////////////////
// BIFileStore
////////////////////////////////////////////////////////////////

  public BFileSpace getFileSpace() { return space; }

  public FilePath getFilePath() { return path; }

  /**
   * The last name of the path.
   */
  public String getFileName() { return path.getName(); }

  /**
   * The text after the last '.' of the file name, or "".
   */
  public String getExtension()
  {
    String name = getFileName();
    int dot = name.lastIndexOf('.');
    // "a" and "a." give ""; ".profile" gives "profile".
    if (dot < 0 || dot == name.length()-1) return "";
    return name.substring(dot+1);
  }

  /**
   * Read the whole input stream.
   */
  public byte[] read()
    throws IOException
  {
    InputStream in = getInputStream();
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
      return out.toByteArray();
    }
    finally
    {
      // The stream is closed even when a read throws.
      in.close();
    }
  }

  /**
   * Write the data through the output stream.
   */
  public void write(byte[] data)
    throws IOException
  {
    OutputStream out = getOutputStream();
    try
    {
      out.write(data);
    }
    finally
    {
      // Closed even when the write throws. Many streams only flush their data on close.
      out.close();
    }
  }

  /**
   * Set the last modified time.  Return true if it was
   * changed; stores which cannot change it return false.
   */
  public boolean setLastModified(BAbsTime time)
    throws IOException
  {
    // The default changes nothing; stores that can set the time override this.
    return false;
  }

  /**
   * Compute the CRC-32 of the contents.
   */
  public long getCrc()
    throws IOException
  {
    CRC32 crc = new CRC32();
    InputStream in = getInputStream();
    try
    {
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) >= 0) crc.update(buf, 0, n);
    }
    finally
    {
      in.close();
    }
    // The CRC-32 value sits in the low 32 bits of the long and is never negative.
    return crc.getValue();
  }

  /**
   * Permissions of the context's user on the file, from the
   * user's permissions for the file's categories.  Without a
   * user, all permissions are granted.
   */
  public BPermissions getPermissions(BIFile file, Context cx)
  {
    BUser user = cx == null ? null : cx.getUser();
    // A null context or a context without a user gets every permission.
    if (user == null) return BPermissions.all;
    return user.getPermissionsFor(file);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    return String.valueOf(path);
  }

  public int hashCode()
  {
    // Identity hash of space, matching the == compare of spaces in equals.
    return path.hashCode() ^ System.identityHashCode(space);
  }

  /**
   * Stores are equal if they are of the same class, in the
   * same space and at the same path.
   */
  public boolean equals(Object obj)
  {
    // Exact class rather than instanceof, so a subclass store at the same path is not equal and
    // equals stays symmetric.
    if (obj == null || obj.getClass() != getClass()) return false;
    BAbstractFileStore x = (BAbstractFileStore)obj;
    return x.space == space && x.path.equals(path);
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAbstractFileStore.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BFileSpace space;
  private FilePath path;
}
