/*
 * Holds the header of a record store: block size, blocks per page, first and last page indexes and
 * a record count. read and write use a fixed field order of magic number, version, then those five
 * ints. Setters and the count methods set the dirty flag, and write produces no output unless that
 * flag is set.
 */
package com.tridium.history.file.recstore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.io.ByteBuffer;

/**
 * Record store header.
 *
 */
public class RecordStoreHeader
{
  public int getBlockSize() 
  {
    return blockSize;
  }
  public int getPageBlocks() 
  {
    return pageBlocks;
  }
  public int getSize() { return HEADER_SIZE; }
  
  public int getFirstPage()
  {
    return firstPage;
  }

  public void setFirstPage(int firstPage)
  {
    // Setting the current value returns early, leaving the dirty flag as it was.
    if (this.firstPage == firstPage) return;
    this.firstPage = firstPage;
    dirty = true;
  }

  public int getLastPage()
  {
    return lastPage;
  }

  public void setLastPage(int lastPage)
  {
    if (this.lastPage == lastPage) return;
    this.lastPage = lastPage;
    dirty = true;
  }

  public int getRecordCount() { return recordCount; }
  public void setRecordCount(int newVal) 
  {
    if (this.recordCount == newVal) return;
    this.recordCount = newVal;
    dirty = true;
  }
  public void incrementRecordCount() 
  {
    recordCount++;
    dirty = true;
  }
  public void decrementRecordCount() 
  {
    recordCount--;
    dirty = true;
  }
  
  public void read(DataInput in)
    throws IOException
  {
    // Any first int other than MAGIC is rejected before the remaining fields are read.
    int magic = in.readInt(); 
    if (magic != MAGIC)
    {
      throw new IOException("Invalid or corrupt record store.");
    }
    //noinspection UnusedDeclaration
    int version = in.readInt();
    // The fields follow the order that write emits them, so the two methods must change together.
    blockSize = in.readInt();
    pageBlocks = in.readInt();
    firstPage = in.readInt();
    lastPage = in.readInt();
    recordCount = in.readInt();
  }
  
  public void write(DataOutput out)
    throws IOException
  {
    // A header that is not dirty writes nothing to the stream.
    if (!dirty)
    {
      return;
    }
    // Resetting reuses the one buffer, so each write starts again at offset zero.
    buf.reset();
    buf.writeInt(MAGIC);
    buf.writeInt(1); //version
    buf.writeInt(blockSize);
    buf.writeInt(pageBlocks);
    buf.writeInt(firstPage);
    buf.writeInt(lastPage);
    buf.writeInt(recordCount);

    byte[] b = buf.getBytes();
    // Seven ints come to 28 bytes, well under HEADER_SIZE of 256.
    if (b.length > HEADER_SIZE)
    {
      throw new IOException("Header overflow: " + b.length + " > " + HEADER_SIZE);
    }
    out.write(b, 0, HEADER_SIZE);
  }
  
  public boolean isDirty() { return dirty; }
  
  public String toString()
  {
    return "first=" + firstPage + ", last=" + lastPage + ", recordCount= " + recordCount;
  }

  public RecordStoreHeader(int blockSize, int pageBlocks)
  {
    // Both constructors start dirty, so the first write call always emits the header.
    initDefaults();
    buf = new ByteBuffer(HEADER_SIZE);
    this.blockSize = blockSize;
    this.pageBlocks = pageBlocks;
    this.dirty = true;
  }

  public RecordStoreHeader()
  {
    initDefaults();
    buf = new ByteBuffer(HEADER_SIZE);
    this.dirty = true;
  }
  
  private void initDefaults()
  {
    // -1 marks the first and last page as unset.
    firstPage = -1;
    lastPage = -1;
    recordCount = 0;
  }

  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////

  private static int MAGIC = 182299393;
  private static int HEADER_SIZE = 256;

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private int blockSize;
  private int pageBlocks;
  private int firstPage;
  private int lastPage;
  private int recordCount;
  private ByteBuffer buf;
  private boolean dirty;
}
