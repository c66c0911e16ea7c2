/*
 * Wraps a RandomAccessFile so a fixed byte offset in the file appears as position 0 to callers.
 * seek, pos, length and setLength shift by that offset. For example, with offset 16, seek(4) moves
 * the file pointer to 20 and pos() then returns 4. All other reads and writes delegate unchanged
 * and advance the shared file pointer. The wrapper closes the file only when it opened the file
 * itself.
 */
package com.tridium.history.io;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileRandomAccess implements RandomAccess
{
  public void close() throws IOException
  {
    // A RandomAccessFile passed in by the caller stays open here; closing it remains the caller's
    // job.
    if (closeable) raf.close();
  }
  
  public void seek(long pos) throws IOException
  {
    raf.seek(pos + offset);
  }
  
  public long pos() throws IOException
  {
    // If the file pointer sits before the offset, the result is negative.
    return raf.getFilePointer() - offset;
  }
  
  public long length() throws IOException
  {
    // A 100-byte file with offset 16 reports length 84; a file shorter than the offset reports a
    // negative length.
    return raf.length() - offset;
  }
  
  public void setLength(long len) throws IOException
  {
    // setLength(0) truncates the file to exactly the offset, keeping the bytes before it.
    raf.setLength(len + offset);
  }
  
  public void flush() throws IOException
  {
    // RandomAccessFile has no user-space buffer, so flushing means forcing the file's data to the
    // storage device via sync, which blocks until that completes.
    raf.getFD().sync();
  }
  
  public FileDescriptor getFD() throws IOException
  {
    // Positions used through the raw descriptor are not shifted by the offset.
    return raf.getFD();
  }
  
  public int read() throws IOException
  {
    // Reads and writes start at the current file pointer, so they honor the offset only after a
    // seek through this wrapper.
    return raf.read();
  }
  
  public int read(byte b[]) throws IOException
  {
    return raf.read(b);
  }
  
  public int read(byte b[], int off, int len) throws IOException
  {
    return raf.read(b, off, len);
  }

  public boolean readBoolean() throws IOException
  {
    return raf.readBoolean();
  }
  
  public byte readByte() throws IOException
  {
    return raf.readByte();
  }
  
  public char readChar() throws IOException
  {
    return raf.readChar();
  }
  
  public double readDouble() throws IOException
  {
    return raf.readDouble();
  }
  
  public float readFloat() throws IOException
  {
    return raf.readFloat();
  }
  
  public void readFully(byte b[]) throws IOException
  {
    raf.readFully(b);
  }
  
  public void readFully(byte b[], int off, int len) throws IOException
  {
    raf.readFully(b, off, len);
  }
  
  public int readInt() throws IOException
  {
    return raf.readInt();
  }
  
  public String readLine() throws IOException
  {
    return raf.readLine();
  }
  
  public long readLong() throws IOException
  {
    return raf.readLong();
  }
  
  public short readShort() throws IOException
  {
    return raf.readShort();
  }
  
  public int readUnsignedByte() throws IOException
  {
    return raf.readUnsignedByte();
  }
  
  public int readUnsignedShort() throws IOException
  {
    return raf.readUnsignedShort();
  }
  
  public String readUTF() throws IOException
  {
    return raf.readUTF();
  }
  
  public int skipBytes(int n) throws IOException
  {
    // May skip fewer than n bytes, for example at end of file; the return value is the actual
    // count.
    return raf.skipBytes(n);
  }
  
  public void write(int b) throws IOException
  {
    raf.write(b);
  }
  
  public void write(byte b[]) throws IOException
  {
    raf.write(b);
  }
  
  public void write(byte b[], int off, int len) throws IOException
  {
    raf.write(b, off, len);
  }
  
  public void writeBoolean(boolean v) throws IOException
  {
    raf.writeBoolean(v);
  }
  
  public void writeByte(int v) throws IOException
  {
    raf.writeByte(v);
  }
  
  public void writeBytes(String s) throws IOException
  {
    raf.writeBytes(s);
  }
  
  public void writeChar(int v) throws IOException
  {
    raf.writeChar(v);
  }
  
  public void writeChars(String s) throws IOException
  {
    raf.writeChars(s);
  }
  
  public void writeDouble(double v) throws IOException
  {
    raf.writeDouble(v);
  }
  
  public void writeFloat(float v) throws IOException
  {
    raf.writeFloat(v);
  }
  
  public void writeInt(int v) throws IOException
  {
    raf.writeInt(v);
  }
  
  public void writeLong(long v) throws IOException
  {
    raf.writeLong(v);
  }
  
  public void writeShort(int v) throws IOException
  {
    raf.writeShort(v);
  }
  
  public void writeUTF(String str) throws IOException
  {
    raf.writeUTF(str);
  }

  public FileRandomAccess(File file, String mode) throws IOException
  {
    this(file, mode, 0);
  }
  
  public FileRandomAccess(File file, String mode, long offset) throws IOException
  {
    this(new RandomAccessFile(file, mode), offset);
    // Must be set after the delegated constructor, which sets closeable to false.
    this.closeable = true;
  }
  
  public FileRandomAccess(String name, String mode) throws IOException
  {
    this(name, mode, 0);
  }
  
  public FileRandomAccess(String name, String mode, long offset) throws IOException
  {
    this(new RandomAccessFile(name, mode), offset);
    this.closeable = true;
  }
  
  /**
   * The file pointer is not moved here, so pos() reflects the existing pointer minus the offset
   * until the first seek.
   */
  public FileRandomAccess(RandomAccessFile raf, long offset)
  {
    this.raf = raf;
    this.offset = offset;
    this.closeable = false;
  }
  
  private RandomAccessFile raf;
  private long offset;
  /**
   * True only when one of the file or name constructors created the RandomAccessFile.
   */
  private boolean closeable;
}
