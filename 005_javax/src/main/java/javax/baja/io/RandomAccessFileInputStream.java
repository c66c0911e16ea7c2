package javax.baja.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * RandomAccessFileInputStream provides an implementation of InputStream
 * that reads from a RandomAccessFile.  This class maintains it's own
 * file pointer independent of the file pointer for the RandomAccessFile.
 * Mark is not supported.
 */

public class RandomAccessFileInputStream
  extends InputStream
{

  /**
   * Construct this RandomAccessFileInputStream.
   */
  public RandomAccessFileInputStream(RandomAccessFile in) { this(in, 0L); }

  /**
   * Construct this RandomAccessFileInputStream.
   */
  public RandomAccessFileInputStream(RandomAccessFile in, long start)
  {
    // The file is shared, not owned; close leaves it open, so the caller must close it.
    this.in = in;
    // Reading begins at start, wherever the file's own pointer happens to be.
    fp = start;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public int available()
    throws IOException
  {
    // Measured from this stream's own pointer, not from the file's pointer.
    long remaining = in.length() - fp;
    // A long file can hold more than an int can count, so the result is capped. For example,
    // 3,000,000,000 remaining bytes reports Integer.MAX_VALUE.
    return (remaining > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)remaining;
  }

  /**
   * Left empty so the shared RandomAccessFile stays usable by its owner.
   */
  public void close() { }

  public boolean markSupported() { return false; }

  /**
   * Only moves the private pointer; the file is repositioned on the next read.
   */
  public void seek(long position) { fp = position; }

  public int read()
    throws IOException
  {
    // Seeking on every call lets other users move the shared file pointer between reads without
    // disturbing this stream.
    in.seek(fp);
    int read = in.read();
    if (read != -1)
      ++fp;
    return read;
  }

  public int read(byte[] bbuffer)
    throws IOException
  {
    in.seek(fp);
    int read = in.read(bbuffer);
    if (read != -1)
      fp += read;
    else
      fp = in.length();
    return read;
  }

  public int read(byte[] bbuffer, int offset, int len)
    throws IOException
  {
    in.seek(fp);
    int read = in.read(bbuffer, offset, len);
    if (read != -1)
      fp += read;
    else
      fp = in.length();
    return read;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private RandomAccessFile in;
  private long fp;
}
