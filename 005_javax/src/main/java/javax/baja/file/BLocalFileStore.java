package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalFileStore is the store of a file of the local file
 * system (java.io.File).
 */
public class BLocalFileStore
  extends BAbstractFileStore
{
  public BLocalFileStore(BFileSpace space, FilePath path, File file)
  {
    super(space, path);
    this.file = file;
  }

  /**
   * Get the local file.
   */
  public File getLocalFile() { return file; }

  public boolean isDirectory() { return file.isDirectory(); }

  /**
   * A directory reports 0 rather than File.length, whose value for a directory is not specified.
   */
  public long getSize() { return file.isDirectory() ? 0L : file.length(); }

  public BAbsTime getLastModified() { return BAbsTime.make(file.lastModified()); }

  public boolean setLastModified(BAbsTime time)
    throws IOException
  {
    // Returns false when the file system does not accept the time.
    return file.setLastModified(time.getMillis());
  }

  /**
   * A file that does not exist yet is not read-only, so it can be created by writing.
   */
  public boolean isReadonly() { return file.exists() && !file.canWrite(); }

  public InputStream getInputStream()
    throws IOException
  {
    return new FileInputStream(file);
  }

  public OutputStream getOutputStream()
    throws IOException
  {
    File parent = file.getParentFile();
    // A failure of mkdirs surfaces as the FileNotFoundException of the stream below.
    if (parent != null && !parent.exists()) parent.mkdirs();
    return new FileOutputStream(file);
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BLocalFileStore.class);

  private File file;
}
