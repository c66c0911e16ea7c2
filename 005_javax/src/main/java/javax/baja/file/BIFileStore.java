package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIFileStore is the backend of a BIFile: it knows where the
 * file lives (a local file, a zip entry, ...) and reads and
 * writes it.
 */
public interface BIFileStore
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BIFileStore.class);

  /**
   * These accessors mirror those of BIFile; BFileSpace.makeFileObject wraps a store in its file
   * object.
   */
  public BFileSpace getFileSpace();

  public FilePath getFilePath();

  public String getFileName();

  public String getExtension();

  public boolean isDirectory();

  public long getSize();

  public BAbsTime getLastModified();

  public boolean isReadonly();

  public InputStream getInputStream() throws IOException;

  public byte[] read() throws IOException;

  /**
   * BLocalFileStore makes missing parent directories before opening, so a new file can be written.
   */
  public OutputStream getOutputStream() throws IOException;

  public void write(byte[] data) throws IOException;

  /**
   * Get the permissions the context's user has on the file.
   */
  public BPermissions getPermissions(BIFile file, Context cx);
}
