package com.tridium.history.file.recstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Page is one page of a record store: a 12-byte page header (int first block, int free block,
 * int record count), a table of one short for each block (the number of blocks of the record
 * that starts there, 0 for a block inside a record or unused), then pageBlocks blocks of data.
 * Records take whole blocks, one after another from block 0; trimming from the start moves the
 * first block forward.
 */
public class Page
{
  static final int HEADER_SIZE = 12;

  /**
   * The bytes one page takes in the file.
   */
  public static int computePageSize(int blockSize, int pageBlocks)
  {
    // The page is a header, one short per block, then the blocks. With 32-byte blocks and 128
    // blocks, 12 + 256 + 4096 = 4364 bytes.
    return HEADER_SIZE + 2*pageBlocks + blockSize*pageBlocks;
  }

  /**
   * The most bytes one record may take: all blocks of a page.
   */
  public static int computeCapacity(int blockSize, int pageBlocks)
  {
    return blockSize*pageBlocks;
  }

  public Page(RecordStore store, int index, int blockSize, int pageBlocks)
  {
    this.store = store;
    this.index = index;
    this.blockSize = blockSize;
    this.pageBlocks = pageBlocks;
    this.blocks = new short[pageBlocks];
    this.data = new byte[blockSize*pageBlocks];
    this.dirty = true;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The block of the first record. */
  public int getFirst() { return first; }

  /** The first unused block after the last record. */
  public int getFree() { return free; }

  public int getRecordCount() { return count; }

  public boolean isEmpty() { return count == 0; }

  public boolean isDirty() { return dirty; }

  /** The blocks of the record that starts at block, 0 if no record starts there. */
  public int getBlocksInRec(int block)
  {
    // Blocks outside [first, free) count as holding no record, even if the table still holds an
    // old value.
    if (block < first || block >= free) return 0;
    return blocks[block];
  }

  /** True if a record of size bytes fits after the last record. */
  public boolean hasFree(int size)
  {
    return blocksFor(size) <= pageBlocks - free;
  }

  int getBlockSize() { return blockSize; }

  byte[] getData() { return data; }

  private int blocksFor(int size)
  {
    // An empty record still takes one block. This keeps every record's table entry nonzero, so
    // stepping by it always advances.
    return size == 0 ? 1 : (size + blockSize - 1) / blockSize;
  }

////////////////////////////////////////////////////////////////
// Records
////////////////////////////////////////////////////////////////

  /**
   * Write a record after the last one.
   */
  public void appendRecord(byte[] b, int off, int len)
    throws IOException
  {
    if (!hasFree(len)) throw new IOException("Page " + index + " full");
    int n = blocksFor(len);
    // n is at most pageBlocks - free, because hasFree just checked it.
    blocks[free] = (short)n;
    System.arraycopy(b, off, data, free*blockSize, len);
    free += n;
    count++;
    dirty = true;
  }

  /**
   * Overwrite the record that starts at block; the new one must fit its blocks.
   */
  public void updateRecord(int block, byte[] b, int off, int len)
    throws IOException
  {
    int n = getBlocksInRec(block);
    if (n == 0) throw new IOException("No record at block " + block + " of page " + index);
    // Bytes past len in the old blocks keep their old content, and the record's block count does
    // not change.
    if (blocksFor(len) > n) throw new IOException("Record of " + len + " bytes does not fit " + n + " blocks");
    System.arraycopy(b, off, data, block*blockSize, len);
    dirty = true;
  }

  /**
   * Drop the first record.
   */
  public void trimFromStart()
  {
    if (count == 0) return;
    int n = blocks[first];
    // The entry is zeroed so the trimmed block reads as starting no record.
    blocks[first] = 0;
    first += n;
    count--;
    dirty = true;
  }

  /**
   * Empty the page for reuse; returns how many records it held.
   */
  public int clear()
  {
    int n = count;
    first = free = count = 0;
    // The table is zeroed as well, so no old entry survives into reuse.
    java.util.Arrays.fill(blocks, (short)0);
    dirty = true;
    return n;
  }

////////////////////////////////////////////////////////////////
// Ring
////////////////////////////////////////////////////////////////

  /**
   * The page after this one in the store, null after the last page.
   */
  public Page nextPage()
    throws IOException
  {
    // Pages form a ring: the index wraps to 0 after the file's last page, and the header's first
    // and last page end the walk.
    if (index == store.getHeader().getLastPage()) return null;
    return store.readPage((index + 1) % store.getPageCount());
  }

  /**
   * The page before this one in the store, null before the first page.
   */
  public Page prevPage()
    throws IOException
  {
    if (index == store.getHeader().getFirstPage()) return null;
    int n = store.getPageCount();
    // Adding n keeps the result non-negative when index is 0.
    return store.readPage((index - 1 + n) % n);
  }

////////////////////////////////////////////////////////////////
// I/O
////////////////////////////////////////////////////////////////

  /**
   * Read the whole page; a page past the end of the file reads as empty.
   */
  public void read(DataInput in)
    throws IOException
  {
    byte[] b = new byte[computePageSize(blockSize, pageBlocks)];
    try
    {
      in.readFully(b);
    }
    catch (EOFException e)
    {
      clear();
      // clear() marked the page dirty, but an unwritten page past the end has nothing to save yet.
      dirty = false;
      return;
    }
    DataInputStream d = new DataInputStream(new ByteArrayInputStream(b));
    first = d.readInt();
    free = d.readInt();
    count = d.readInt();
    // This is checked before the block table is used, so first and free stay within the page.
    if (first < 0 || free < first || free > pageBlocks || count < 0)
      throw new IOException("Corrupt page " + index + ": first=" + first + " free=" + free + " count=" + count);
    for (int i=0; i<pageBlocks; ++i) blocks[i] = d.readShort();
    d.readFully(data);
    dirty = false;
  }

  public void write(DataOutput out)
    throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream(computePageSize(blockSize, pageBlocks));
    DataOutputStream d = new DataOutputStream(b);
    d.writeInt(first);
    d.writeInt(free);
    d.writeInt(count);
    for (int i=0; i<pageBlocks; ++i) d.writeShort(blocks[i]);
    d.write(data);
    // The whole page goes out in one write of computePageSize bytes.
    out.write(b.toByteArray());
    dirty = false;
  }

  public String toString()
  {
    return "page " + index + " [" + first + ".." + free + ") " + count + " records";
  }

  final int index;
  private final RecordStore store;
  private final int blockSize;
  private final int pageBlocks;
  private final short[] blocks;
  private final byte[] data;
  private int first;
  private int free;
  private int count;
  private boolean dirty;
}
