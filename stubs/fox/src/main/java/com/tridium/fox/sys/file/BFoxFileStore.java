// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.file.BAbstractFileStore;
import javax.baja.file.BFileSpace;
import javax.baja.file.FilePath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxFileStore names a file on the remote host; its bytes move through the file channel.
 */
public class BFoxFileStore
  extends BAbstractFileStore
{
  public BFoxFileStore(BFileSpace space, FilePath path)
  {
    super(space, path);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxFileStore.class);

  public boolean isDirectory() { return false; }
  public long getSize() { return -1; }
  public BAbsTime getLastModified() { return BAbsTime.NULL; }
  public boolean isReadonly() { return false; }

  public InputStream getInputStream() throws IOException
  {
    throw new IOException("Read the remote file through its file channel");
  }

  public OutputStream getOutputStream() throws IOException
  {
    throw new IOException("Write the remote file through its file channel");
  }
}
