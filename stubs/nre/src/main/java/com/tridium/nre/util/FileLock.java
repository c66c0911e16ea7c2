// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;

/**
 * FileLock takes an exclusive operating system lock on a file so that
 * no other process (and no other FileLock in this one) can hold it at
 * the same time.  The lock is kept until unlock() or the process exits.
 */
public class FileLock
{
  /**
   * Lock the file, which must exist.  Fails at once with
   * FileLockException if someone else holds it.
   */
  public static FileLock lock(File file)
    throws FileLockException
  {
    if (!file.exists()) throw new FileLockException("File not found: " + file);
    RandomAccessFile raf = null;
    try
    {
      raf = new RandomAccessFile(file, "rw");
      FileChannel ch = raf.getChannel();
      java.nio.channels.FileLock lock = ch.tryLock();
      if (lock == null) throw new FileLockException("File is locked by another process: " + file);
      return new FileLock(file, raf, lock);
    }
    catch (FileLockException e)
    {
      close(raf);
      throw e;
    }
    catch (OverlappingFileLockException e)
    {
      close(raf);
      throw new FileLockException("File is already locked: " + file, e);
    }
    catch (IOException e)
    {
      close(raf);
      throw new FileLockException("Cannot lock " + file + ": " + e, e);
    }
  }

  private FileLock(File file, RandomAccessFile raf, java.nio.channels.FileLock lock)
  {
    this.file = file;
    this.raf = raf;
    this.lock = lock;
  }

  public File getFile()
  {
    return file;
  }

  public synchronized boolean isLocked()
  {
    return lock != null && lock.isValid();
  }

  /**
   * Release the lock.  Calling it again does nothing.
   */
  public synchronized void unlock()
  {
    if (lock == null) return;
    try
    {
      lock.release();
    }
    catch (IOException e)
    {
      // the channel is closed below, which releases the lock as well
    }
    lock = null;
    close(raf);
  }

  public String toString()
  {
    return "FileLock[" + file + (isLocked() ? ", locked]" : ", unlocked]");
  }

  private static void close(RandomAccessFile raf)
  {
    if (raf == null) return;
    try { raf.close(); } catch (IOException e) { }
  }

  private final File file;
  private final RandomAccessFile raf;
  private java.nio.channels.FileLock lock;
}
