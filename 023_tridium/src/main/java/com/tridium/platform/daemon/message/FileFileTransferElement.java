package com.tridium.platform.daemon.message;

import java.io.InputStream;
import java.io.OutputStream;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;

/**
 * FileFileTransferElement writes a file of the daemon's files with the bytes of a source file
 * (or of bytes given).
 */
public class FileFileTransferElement
  extends FileTransferMessageElement
{
  public FileFileTransferElement(FilePath target, BIFile source, BDaemonFileSpace space)
  {
    super(target, space);
    this.source = source;
    this.bytes = null;
  }

  public FileFileTransferElement(FilePath target, BIFileStore source, BDaemonFileSpace space)
  {
    super(target, space);
    this.store = source;
    this.bytes = null;
  }

  public FileFileTransferElement(FilePath target, byte[] bytes, BDaemonFileSpace space)
  {
    super(target, space);
    this.bytes = bytes;
  }

  public BIFile getSourceFile() { return source; }

  public long getSize()
  {
    // Size from whichever source was given: the bytes, then the source file, then the store.
    return bytes != null ? bytes.length : source != null ? source.getSize() : store.getSize();
  }

  public void execute()
    throws Exception
  {
    // The target and the folders above it are made before anything is written.
    BIFile target = getFileSpace().makeFile(getFilePath(), null);
    OutputStream out = target.getOutputStream();
    try
    {
      // Given bytes are written in one go; the return still goes through the finally that closes
      // out.
      if (bytes != null) { out.write(bytes); return; }
      InputStream in = source != null ? source.getInputStream() : store.getInputStream();
      try
      {
        byte[] buf = new byte[8192];
        // Copies in 8 KB pieces until read returns -1.
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
      }
      finally
      {
        in.close();
      }
    }
    finally
    {
      // out is closed even when copying fails, after in has been closed.
      out.close();
    }
  }

  private BIFile source;
  private BIFileStore store;
  private final byte[] bytes;
}
