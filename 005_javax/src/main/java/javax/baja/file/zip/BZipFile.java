package javax.baja.file.zip;

import java.io.IOException;
import java.util.zip.ZipFile;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFileStore;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.BSubSpaceFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BZipFile is a zip archive in a file space.  Opening it gives
 * a readonly BZipSpace of its entries.  Only archives stored as
 * local files can be opened.
 */
public class BZipFile
  extends BSubSpaceFile
{
  public BZipFile(BIFileStore store)
  {
    super(store);
  }

  public BZipFile()
  {
  }

  public String getMimeType() { return "application/zip"; }

  /**
   * Open the zip space of the file (or get it if already open).
   */
  public BZipSpace getZipSpace() { return (BZipSpace)open(); }

////////////////////////////////////////////////////////////////
// BSubSpaceFile
////////////////////////////////////////////////////////////////

  /**
   * A zip space is readonly, so it is never modified.
   */
  public boolean isModified() { return false; }

  protected BSpace doOpen()
  {
    // Only a local store gives a java.io.File that ZipFile can open; any other store fails to
    // resolve here.
    if (!(getStore() instanceof BLocalFileStore))
      throw new UnresolvedException("Cannot open zip which is not a local file: " + getFilePath());
    try
    {
      // The ZipFile stays open for the life of the space and is released only by doClose().
      zip = new ZipFile(((BLocalFileStore)getStore()).getLocalFile());
    }
    catch (IOException e)
    {
      throw new UnresolvedException("Cannot open zip " + getFilePath(), e);
    }
    BOrd ord = getAbsoluteOrd();
    // A file with no absolute ord of its own is named by its local file system path, so the space
    // still gets an ord.
    if (ord == null) ord = BFileSystem.INSTANCE.getAbsoluteOrd(getFilePath());
    // The space's ord is the file's ord with a "zip:" query appended.
    return new BZipSpace(BOrd.make(ord, "zip:"), zip);
  }

  /**
   * Nothing to write: the space of a zip file is readonly.
   */
  protected void doSave()
    throws Exception
  {
    // isModified() always returns false, so this never throws.
    if (isModified()) throw new IOException("Zip space is readonly: " + getFilePath());
  }

  protected void doClose()
  {
    try
    {
      if (zip != null) zip.close();
    }
    catch (IOException e)
    {
      log.error("Cannot close zip " + getFilePath(), e);
    }
    // Cleared even when close fails, so the next open makes a new ZipFile.
    zip = null;
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BZipFile.class);

  private ZipFile zip;
}
