package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.security.BIProtected;
import javax.baja.space.BISpaceNode;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIFile is a file or directory of a BFileSpace.  Its contents
 * and attributes are kept by its BIFileStore backend.
 */
public interface BIFile
  extends BISpaceNode, BIProtected, Comparable
{
  /**
   * Being Comparable lets BFileSystem.listLocal sort file arrays with Arrays.sort, so every BIFile
   * in one listing must compare with the others. Most accessors here have a same-named method in
   * BIFileStore; BLocalFileStore, for one, reports size 0 for a directory and not read-only for a
   * file that does not exist yet.
   */
  public static final Type TYPE = Sys.loadType(BIFile.class);

  /**
   * Get the backend which holds the file.
   */
  public BIFileStore getStore();

  /**
   * Get the space of the file.
   */
  public BFileSpace getFileSpace();

  /**
   * Get the path of the file within its space.
   */
  public FilePath getFilePath();

  /**
   * Get the name of the file, with its extension.
   */
  public String getFileName();

  /**
   * Get the extension of the file name without the '.',
   * or "" if none.
   */
  public String getExtension();

  /**
   * Return true if the file is a directory.
   */
  public boolean isDirectory();

  /**
   * Get the size in bytes.
   */
  public long getSize();

  /**
   * Get the time the file was last modified.
   */
  public BAbsTime getLastModified();

  /**
   * Return true if the file may not be written.
   */
  public boolean isReadonly();

  /**
   * Get the MIME type of the file.
   */
  public String getMimeType();

  /**
   * Open the file for reading.
   */
  public InputStream getInputStream() throws IOException;

  /**
   * Read the whole file.
   */
  public byte[] read() throws IOException;

  /**
   * Open the file for writing, replacing its contents.
   */
  public OutputStream getOutputStream() throws IOException;

  /**
   * Replace the contents of the file.
   */
  public void write(byte[] data) throws IOException;

  /**
   * Delete the file.
   */
  public void delete() throws IOException;

  /**
   * Get the CRC-32 checksum of the contents.
   */
  public long getCrc() throws IOException;
}
