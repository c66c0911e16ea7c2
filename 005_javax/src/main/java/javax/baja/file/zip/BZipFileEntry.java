package javax.baja.file.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

import javax.baja.file.BAbstractFileStore;
import javax.baja.file.FilePath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BZipFileEntry is the readonly store of one entry of a zip space.
 */
public class BZipFileEntry
  extends BAbstractFileStore
{
  /**
   * The store of the entry at the path of the space (which may be
   * null for an entry not yet written to an archive).
   */
  public BZipFileEntry(BZipSpace space, FilePath path, ZipEntry entry)
  {
    super(space, path);
    this.zipSpace = space;
    this.entry = entry;
  }

  /**
   * Get the zip entry, or null for a directory.
   */
  public ZipEntry getZipEntry() { return entry; }

  public boolean isDirectory() { return entry == null; }

  /**
   * ZipEntry.getSize() is -1 when the size is unknown; that is reported as 0, as is a directory.
   */
  public long getSize() { return entry == null ? 0L : Math.max(0L, entry.getSize()); }

  /**
   * The time of the entry, else that of the archive.
   */
  public BAbsTime getLastModified()
  {
    long t = entry != null ? entry.getTime() : -1L;
    // A directory, or an entry with no time (-1), takes the archive file's time; if neither is
    // known the result is time 0.
    if (t < 0 && zipSpace != null && zipSpace.getZipFile() != null)
      t = new java.io.File(zipSpace.getZipFile().getName()).lastModified();
    return BAbsTime.make(Math.max(0L, t));
  }

  public boolean isReadonly() { return true; }

  public InputStream getInputStream()
    throws IOException
  {
    if (entry == null) throw new IOException("Is a directory: " + getFilePath());
    // The stream comes from the space's shared ZipFile, which must still be open.
    return zipSpace.getZipFile().getInputStream(entry);
  }

  public OutputStream getOutputStream()
    throws IOException
  {
    throw new IOException("Zip space is readonly: " + getFilePath());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BZipFileEntry.class);

  private final BZipSpace zipSpace;
  private final ZipEntry entry;
}
