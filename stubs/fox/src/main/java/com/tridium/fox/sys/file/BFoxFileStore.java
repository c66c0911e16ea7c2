// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.tridium.fox.message.FoxMessage;

import javax.baja.file.BAbstractFileStore;
import javax.baja.file.BFileSpace;
import javax.baja.file.FilePath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxFileStore names a file on the remote host (as the host described it); its bytes move
 * through the file channel of its space.
 */
public class BFoxFileStore
  extends BAbstractFileStore
{
  public BFoxFileStore(BFileSpace space, FilePath path)
  {
    this(space, path, null);
  }

  BFoxFileStore(BFileSpace space, FilePath path, FoxMessage info)
  {
    super(space, path);
    this.info = info == null ? new FoxMessage() : info;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxFileStore.class);

  public boolean isDirectory() { return info.getBoolean("dir", false); }
  public long getSize() { return info.getLong("size", -1); }
  public BAbsTime getLastModified() { return BAbsTime.make(info.getLong("modified", 0)); }
  public boolean isReadonly() { return info.getBoolean("readonly", false); }

  private BFileChannel channel()
    throws IOException
  {
    if (!(getFileSpace() instanceof BFoxFileSpace)) throw new IOException("Not in a remote file space: " + getFilePath());
    return ((BFoxFileSpace)getFileSpace()).getChannel();
  }

  public InputStream getInputStream() throws IOException
  {
    try { return channel().read(getFilePath()); }
    catch (IOException e) { throw e; }
    catch (Exception e) { throw new IOException(e.toString(), e); }
  }

  public OutputStream getOutputStream() throws IOException
  {
    try { return channel().write(this); }
    catch (IOException e) { throw e; }
    catch (Exception e) { throw new IOException(e.toString(), e); }
  }

  private final FoxMessage info;
}
