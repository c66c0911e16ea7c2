package javax.baja.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * RandomAccessFileOutputStream provides an implementation of OutputStream
 * that writes to a RandomAccessFile.  This class maintains it's own
 * file pointer independent of the file pointer for the RandomAccessFile.
 */

public class RandomAccessFileOutputStream
  extends OutputStream
{

  /**
   * Construct this RandomAccessFileOutputStream.
   */
  public RandomAccessFileOutputStream(RandomAccessFile out) { this(out, 0L); }

  /**
   * Construct this RandomAccessFileOutputStream.
   */
  public RandomAccessFileOutputStream(RandomAccessFile out, long start)
  {
    // The file is shared, not owned; close does not close it.
    this.out = out;
    fp = start;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public void close() { }

  public void flush()
    throws IOException
  {
    // flush forces the data through to the storage device, so it can be much slower than an
    // ordinary stream flush.
    out.getFD().sync();
  }

  public void seek(long position) { fp = position; }

  public void write(int b) throws IOException
  {
    // Seeking first keeps writes at this stream's own position even if the shared file pointer was
    // moved elsewhere.
    out.seek(fp);
    out.write(b);
    // RandomAccessFile.write writes every requested byte or throws, so the pointer moves by
    // exactly the length that was asked for.
    ++fp;
  }

  public void write(byte[] bbuffer)
    throws IOException
  {
    out.seek(fp);
    out.write(bbuffer);
    // Writing past the end of the file extends it, and the pointer moves with it.
    fp += bbuffer.length;
  }

  public void write(byte[] bbuffer, int offset, int len)
    throws IOException
  {
    out.seek(fp);
    out.write(bbuffer, offset, len);
    fp += len;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private RandomAccessFile out;
  private long fp;
}
