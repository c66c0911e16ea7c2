package com.tridium.history.file.recstore;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * ReadBlock reads the record that starts at a block of a page, as a DataInput bounded by the
 * record's blocks, and steps from record to record through the page.
 */
public class ReadBlock
  implements DataInput
{
  public ReadBlock(int blockSize)
  {
    this.blockSize = blockSize;
  }

  /**
   * Position at the record that starts at block of page.
   */
  public void init(Page page, int block)
  {
    this.page = page;
    this.block = block;
    this.pos = 0;
  }

  /** The blocks of the current record, 0 if no record starts at the current block. */
  public int getBlocksInRec()
  {
    // This is the bound on every read. Reading past the current record's blocks throws
    // EOFException, even when more bytes follow in the page.
    return page.getBlocksInRec(block);
  }

  /** The current block in the page. */
  public int getPageBlock()
  {
    return block;
  }

  /**
   * Move to the next record of the page; false if the page holds no more records.
   */
  public boolean nextBlock()
  {
    int n = getBlocksInRec();
    if (n == 0) return false;
    // A record always takes at least one block, so this always moves forward.
    block += n;
    pos = 0;
    // Returns false after the last record, when block has reached free.
    return block < page.getFree();
  }

////////////////////////////////////////////////////////////////
// DataInput
////////////////////////////////////////////////////////////////

  public void readFully(byte[] b) throws IOException { readFully(b, 0, b.length); }

  public void readFully(byte[] b, int off, int len)
    throws IOException
  {
    // The limit is whole blocks, so bytes after the record's own length, up to the end of its last
    // block, can still be read.
    if (pos + len > getBlocksInRec()*blockSize) throw new EOFException();
    System.arraycopy(page.getData(), block*blockSize + pos, b, off, len);
    pos += len;
  }

  public int skipBytes(int n)
  {
    // Skipping stops at the end of the record and returns the number of bytes actually skipped.
    int left = getBlocksInRec()*blockSize - pos;
    if (n > left) n = left;
    pos += n;
    return n;
  }

  private int next()
    throws IOException
  {
    if (pos >= getBlocksInRec()*blockSize) throw new EOFException();
    return page.getData()[block*blockSize + pos++] & 0xFF;
  }

  public boolean readBoolean() throws IOException { return next() != 0; }
  public byte readByte() throws IOException { return (byte)next(); }
  public int readUnsignedByte() throws IOException { return next(); }
  public short readShort() throws IOException { return (short)readUnsignedShort(); }
  /**
   * Values are read big-endian, as DataInputStream reads them.
   */
  public int readUnsignedShort() throws IOException { return (next() << 8) | next(); }
  public char readChar() throws IOException { return (char)readUnsignedShort(); }
  public int readInt() throws IOException { return (readUnsignedShort() << 16) | readUnsignedShort(); }
  public long readLong() throws IOException { return ((long)readInt() << 32) | (readInt() & 0xFFFFFFFFL); }
  public float readFloat() throws IOException { return Float.intBitsToFloat(readInt()); }
  public double readDouble() throws IOException { return Double.longBitsToDouble(readLong()); }
  /**
   * This reads through this ReadBlock, so a string also cannot run past the record.
   */
  public String readUTF() throws IOException { return DataInputStream.readUTF(this); }

  public String readLine()
    throws IOException
  {
    StringBuilder s = new StringBuilder();
    // A line ends at '\n' or at the record end. '\r' is dropped wherever it appears, and each byte
    // becomes one char.
    while (pos < getBlocksInRec()*blockSize)
    {
      int c = next();
      if (c == '\n') break;
      if (c != '\r') s.append((char)c);
    }
    return s.toString();
  }

  private final int blockSize;
  private Page page;
  private int block;
  private int pos;
}
