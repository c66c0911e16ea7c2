package com.tridium.platform.daemon;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.zip.CRC32;

import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.daemon.file.BCachedDaemonFileSpace;
import com.tridium.platform.daemon.file.BDaemonFileSpace;
import com.tridium.platform.daemon.file.FileCache;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.platform.ICancelHint;

/**
 * DaemonFileUtil carries out file transfers to a platform daemon's files and formats file
 * sizes.
 */
public final class DaemonFileUtil
{
  /** Kilobytes, grouped: "1,234". */
  public static final DecimalFormat kbFormat = new DecimalFormat("#,##0");

  /** Bytes, grouped. */
  public static final DecimalFormat byteFormat = new DecimalFormat("#,##0");

  /**
   * Carries out the transfer's elements in order on the daemon's file space, telling the
   * listener (if any) of each; stops with CanceledException when the hint is canceled.
   */
  public static void transfer(BDaemonSession session, FileTransferMessage msg, ICancelHint hint, DaemonSessionTaskListener listener)
    throws Exception
  {
    FileTransferMessageElement[] elements = msg.getElements();
    // Progress is counted in elements, not bytes: it runs from 0 to elements.length.
    CancelableDaemonSessionTask task = new CancelableDaemonSessionTask(null, "File Transfer", "Transferring files", elements.length, hint);
    if (listener != null) listener.taskStarted(task);
    try
    {
      for (int i=0; i<elements.length; ++i)
      {
        // Cancel is checked only between elements, so an element already begun runs to its end,
        // and the ones done stay done.
        task.checkCanceled();
        task.setMessage(elements[i].toString());
        if (listener != null) listener.taskUpdated(task);
        elements[i].execute();
        // Set only after the element succeeds, so a throwing element leaves progress at the count
        // of those finished.
        task.setProgress(i + 1);
      }
    }
    finally
    {
      // The listener hears the end even when an element throws or the hint cancels.
      if (listener != null) listener.taskFinished(task);
    }
  }

  /** The file of the path, through the cache where one is given. */
  public static BIFile findFile(BDaemonFileSpace space, FilePath path, FileCache cache)
  {
    return cache != null ? cache.findFile(path) : space.findFile(path);
  }

  /** The CRC-32 of the file's bytes. */
  public static long getCrc(BIFile file)
    throws Exception
  {
    CRC32 crc = new CRC32();
    InputStream in = file.getInputStream();
    try
    {
      byte[] buf = new byte[8192];
      // Reads until read returns -1 at the end of the stream.
      for (int n; (n = in.read(buf)) > 0;) crc.update(buf, 0, n);
    }
    finally
    {
      // The stream is closed even when reading throws.
      in.close();
    }
    return crc.getValue();
  }

  /** "n bytes", "n KB" or "n MB", as suits the size. */
  public static String fileSize(long bytes)
  {
    if (bytes < 1024) return byteFormat.format(bytes) + " bytes";
    // KB is whole kilobytes by integer division: 1023 gives "1,023 bytes", 1536 gives "1 KB".
    if (bytes < 1024 * 1024) return kbFormat.format(bytes / 1024) + " KB";
    // One decimal place; for example 1572864 gives "1.5 MB".
    return new DecimalFormat("#,##0.0").format(bytes / (1024.0 * 1024.0)) + " MB";
  }

  /**
   * The path of a store as a path of this machine's file system where it is one of its files
   * ("!..." in this runtime's home, else from the root), so that two stores of one folder have
   * one path.
   */
  public static FilePath getNormalizedFilePath(BIFileStore store)
  {
    // Other stores keep their own path.
    if (store instanceof BLocalFileStore)
      return BFileSystem.INSTANCE.localFileToPath(((BLocalFileStore)store).getLocalFile());
    return store.getFilePath();
  }

  /** Is the path the parent path or under it? */
  public static boolean isSubPath(FilePath path, FilePath parent)
  {
    String p = path.getBody(), q = parent.getBody();
    // The "/" keeps "!a/bc" from counting as under "!a/b"; a parent "!a/b" takes "!a/b" and
    // "!a/b/c" only.
    return p.equals(q) || p.startsWith(q.endsWith("/") ? q : q + "/");
  }

  /** The size and use (in KB) of the file system that holds the path of the daemon's files. */
  public static BFilesystemAttributes getFilesystemAttributes(BDaemonSession session, FilePath path)
  {
    // The cast holds only for a session whose file space is a BCachedDaemonFileSpace. A path the
    // space does not serve gives null here.
    File f = ((BCachedDaemonFileSpace)session.getFileSpace()).toLocalFile(path);
    while (f != null && !f.exists()) f = f.getParentFile();
    // A path that is not served or has no existing folder above it gives the empty attributes.
    if (f == null) return new BFilesystemAttributes();
    // Total and usable space are turned from bytes into KB, rounded down.
    return new BFilesystemAttributes(f.getTotalSpace() / 1024, f.getUsableSpace() / 1024, 4096, -1, -1, false);
  }

  private DaemonFileUtil() {}
}
