package com.tridium.history.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * RandomAccess is a positioned store of bytes that is read and written as data streams, such
 * as a region of a file.
 */
public interface RandomAccess
  extends DataInput, DataOutput
{
  /**
   * pos counts bytes from the start of the store, the same measure as pos() and length().
   */
  public void seek(long pos) throws IOException;

  public long pos() throws IOException;

  public long length() throws IOException;

  public void setLength(long len) throws IOException;

  public void flush() throws IOException;

  public FileDescriptor getFD() throws IOException;

  public int read() throws IOException;

  public int read(byte[] b) throws IOException;

  public int read(byte[] b, int off, int len) throws IOException;

  public void close() throws IOException;
}
