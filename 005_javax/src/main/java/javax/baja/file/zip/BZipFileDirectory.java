package javax.baja.file.zip;

import javax.baja.file.FilePath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BZipFileDirectory is the store of a directory of a zip space: a
 * zip file entry with no zip entry of its own.
 */
public class BZipFileDirectory
  extends BZipFileEntry
{
  public BZipFileDirectory(BZipSpace space, FilePath path)
  {
    // The null entry is what makes isDirectory() true and getSize() zero.
    super(space, path, null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BZipFileDirectory.class);
}
