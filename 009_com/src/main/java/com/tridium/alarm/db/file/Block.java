/*
 * Holds one block of an alarm store as a single byte array of page size times pages per block,
 * loaded and saved whole through read(DataInput) and write(DataOutput). Pages over the block are
 * built on first request by getPage and cached in pages. Input reads straight from the same array,
 * while Output writes through the block's write methods so every change sets dirty; loading or
 * saving the array clears it. The prev and next fields let a BlockCache keep blocks in recency
 * order.
 */
package com.tridium.alarm.db.file;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

public class Block
{
  public int getSize() { return data.length; }
  public int getIndex() { return index; }
  public boolean isDirty() { return dirty; }

  /**
   * Replaces every cached page with a new Page and clears it, so pages must already be allocated,
   * which the constructor does.
   */
  public void clear()
    throws IOException
  {
    for (int i=0; i<pages.length; i++)
    {
      pages[i] = new Page(this, i, store.getHeader().getPageSize());
      pages[i].clear();
    }
  }

  ///////////////////////////////////////////////////////////////
  // Page
  ///////////////////////////////////////////////////////////////

  public void read(DataInput in)
    throws IOException
  {
    // Fills the existing array in place, so Input, which wraps this same array, sees the new
    // bytes; the bytes now match storage, hence not dirty.
    in.readFully(data);
    dirty = false;
  }

  public void write(DataOutput out)
    throws IOException
  {
    out.write(data);
    dirty = false;
  }

  /**
   * Synchronized so two callers cannot build two Page objects for one slot. An out-of-range index,
   * e.g. 4 with four pages per block, becomes an IllegalArgumentException naming the limit.
   */
  public synchronized Page getPage(int index)
    throws IOException
  {
    if (pages == null)
    {
      pages = new Page[store.getHeader().getPagesPerBlock()];
    }
    try
    {
      if (pages[index] == null)
      {
        pages[index] = initPage(index);
      }
    }
    catch(ArrayIndexOutOfBoundsException ae)
    {
      int numPages = store.getHeader().getPagesPerBlock();
      throw new IllegalArgumentException("Invalid page index: " + index + ". Pages per block = " + numPages);
    }
    return pages[index];
  }

  /**
   * The page is stored in pages only after its read returns, so a failed read leaves the slot
   * empty for a later retry.
   */
  private final Page initPage(int index)
    throws IOException
  {
    Page p = new Page(this, index, store.getHeader().getPageSize());
    p.read();
    return p;
  }

  public void dump()
    throws IOException
  {
    int numPages = store.getHeader().getPagesPerBlock();
    Page p;

    for (int i=0; i<numPages; i++)
    {
      p = getPage(i);
      System.out.println("" + i + "] " + p.getPageOfRecord() + " of " + p.getPagesOfRecord());
    }
  }

  ///////////////////////////////////////////////////////////////
  // Input
  ///////////////////////////////////////////////////////////////

  public Input getInput() { return in; }

  public class Input
  {
    public void seek(int pos) { this.pos = pos; }

    public int read() throws IOException
    {
      try
      {
        // Masks the byte to 0..255; reading past the array end becomes an EOFException.
        return buffer[pos++] & 0xff;
      }
      catch(ArrayIndexOutOfBoundsException ae)
      {
        throw new EOFException();
      }
    }

    public int read(byte[] b) throws IOException
    {
      return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      // Clamps to the bytes left: length 1024, pos 1020 and len 8 copy 4 bytes and return 4; with
      // none left it returns -1.
      len = Math.min(len, length - pos);
      if (len == 0) return -1;
      System.arraycopy(buffer, pos, b, off, len);
      pos += len;
      return len;
    }

    public void readFully(byte[] b) throws IOException
    {
      read(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
      read(b, off, len);
    }

    public int readInt() throws IOException
    {
      // Big-endian, as writeInt stores it; Java evaluates the four reads left to right, so bytes
      // 00 00 01 02 give 258.
      return (read() << 24) +
             (read() << 16) +
             (read() << 8)  +
              read();
    }

    public Input(byte[] buffer) { this.buffer = buffer; this.length = buffer.length; this.pos = 0; }

    private byte[] buffer;
    private int pos;
    private int length;
  }

  ///////////////////////////////////////////////////////////////
  // Output
  ///////////////////////////////////////////////////////////////

  public Output getOutput() { return out; }

  /**
   * Writes go through the owning block so each one sets its dirty flag; pos follows the next
   * position the block returns.
   */
  public class Output
  {
    public void seek(int pos) { this.pos = pos; }

    public void write(int b) { block.write(pos++, b); }

    public void write(byte[] b) { pos = block.write(pos, b, 0, b.length); }

    public void write(byte[] b, int off, int len) { pos = block.write(pos, b, off, len); }

    public void writeInt(int v) { pos = block.writeInt(pos, v); }

    public Output(Block block) { this.block = block; }

    private Block block;
    private int pos;
  }

  public int write(int pos, int b)
  {
    data[pos] = (byte) b;
    dirty = true;
    return pos+1;
  }

  public int write(int pos, byte[] b, int off, int len)
  {
    System.arraycopy(b, off, data, pos, len);
    dirty = true;
    return pos+len;
  }

  /**
   * Stores v most significant byte first, e.g. 258 as 00 00 01 02, and returns pos plus 4.
   */
  public int writeInt(int pos, int v)
  {
    write(pos++, (v >>> 24) & 0xFF);
    write(pos++, (v >>> 16) & 0xFF);
    write(pos++, (v >>>  8) & 0xFF);
    write(pos++, (v >>>  0) & 0xFF);
    return pos;
  }

  private final void markDirty()
  {
    dirty = true;
  }

  public Block(AlarmStore store, int index)
  {
    // A new block starts dirty so it is written out even if nothing changes it.
    markDirty();

    this.store = store;
    this.index = index;

    int ps = store.getHeader().getPageSize();
    int pb = store.getHeader().getPagesPerBlock();

    this.data = new byte[ps*pb];
    this.pages = new Page[pb];
    this.out = new Output(this);
    this.in = new Input(data);
  }

  private AlarmStore store;
  private int index;
  private byte[] data;
  private Page[] pages;
  private Input in;
  private Output out;
  private boolean dirty;
  /**
   * Recency links owned by BlockCache: prev points to the newer block, next to the older one.
   */
  Block prev;
  Block next;
}
