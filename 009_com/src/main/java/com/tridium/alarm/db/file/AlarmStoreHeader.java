/*
 * Writes and reads the fixed header at the start of an alarm store file. The header holds an
 * identifier, a format version, a record version, the creation time, the page geometry and the
 * offset where record data begins. A fresh instance describes a new store and pads its header to a
 * fixed size when written. After read, write keeps the offset taken from the file and fails if the
 * fields no longer fit before it.
 */
package com.tridium.alarm.db.file;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.io.ByteBuffer;

public class AlarmStoreHeader {
/*
 AlarmStoreHeader defines this structure:
    offset 0: (int) magic identifier
    offset 4: (int) version
    offset 8: (int) record version
   offset 12: (long) creation time
   offset 20: (int) page size
   offset 24: (int) pages per block
   offset 28: (long) offset to data
*/

  public void write(DataOutput out)
    throws IOException
  {
    // The staging buffer is created on the first write and reset on later ones, so each write
    // stages the fields again from the start.
    if (writeBuffer == null)
      writeBuffer = new ByteBuffer(DEFAULT_HEADER_SIZE);
    else
      writeBuffer.reset();
    writeBuffer.writeInt(MAGIC);
    writeBuffer.writeInt(version);
    writeBuffer.writeInt(recordVersion);
    writeBuffer.writeLong(creationTime);
    writeBuffer.writeInt(pageSize);
    writeBuffer.writeInt(pagesPerBlock);
    // Five ints and one long make 28 staged bytes, which matches the layout above where the data
    // offset sits at offset 28.
    int writeLength = writeBuffer.getLength();
    // header fields plus the trailing data offset
    int minRequired = writeLength + 8;
    // For a new store the offset is computed. With 28 staged bytes, minRequired is 36, dataOffset
    // becomes max(36, 1024) = 1024, and 988 zero bytes pad the header out to that offset.
    if (newStore)
    {
      writeBuffer.writeTo(out, 0, writeLength);
      dataOffset = Math.max(minRequired, DEFAULT_HEADER_SIZE);
      out.writeLong(dataOffset);
      int padding = (int)dataOffset - minRequired;
      byte[] buffer = new byte[padding];
      out.write(buffer);
    }
    else
    {
      // An existing store keeps the offset it was read with and gets no padding. If the fields
      // plus the 8-byte offset would run past it (for example 36 > 32), the write fails instead of
      // spilling into the data area.
      if (minRequired > dataOffset)
        throw new IOException("Header overflow: " + minRequired + " > " + dataOffset);
      writeBuffer.writeTo(out, 0, writeLength);
      out.writeLong(dataOffset);
    }
  }

  public void read(DataInput in)
    throws IOException
  {
    // Marking the header as existing makes the next write keep dataOffset from the file instead of
    // recomputing and padding it.
    newStore = false;
    int read = in.readInt();
    if (read != MAGIC)
      throw new IOException("Invalid or corrupt alarm database.");
    version = in.readInt();
    // Only the single known format version is accepted. The page size and pages per block read
    // below replace the constructor defaults.
    if (version != LATEST_VERSION)
      throw new IOException("Unrecognized alarm db version: " + version);
    recordVersion = in.readInt();
    creationTime = in.readLong();
    pageSize = in.readInt();
    pagesPerBlock = in.readInt();
    dataOffset = in.readLong();
  }

  public int getRecordVersion()
  {
    return recordVersion;
  }

  public int getPageSize()
  {
    return pageSize;
  }

  public int getPagesPerBlock()
  {
    return pagesPerBlock;
  }

  public long getDataOffset()
  {
    return dataOffset;
  }

  public AlarmStoreHeader()
  {
    this(0);
  }

  /**
   * The creation time is the moment of construction. newStore stays true until read is called, so
   * write lays out and pads a fresh header.
   */
  public AlarmStoreHeader(int recordVersion)
  {
    version = LATEST_VERSION;
    creationTime = System.currentTimeMillis();
    pageSize = DEFAULT_PAGE_SIZE;
    pagesPerBlock = DEFAULT_PAGES_PER_BLOCK;
    this.recordVersion = recordVersion;
  }

////////////////////////////////////////////////////////////////
//  Constants
////////////////////////////////////////////////////////////////
  private static final int MAGIC = 0x600DF00D;
  private static final int LATEST_VERSION = 1;
  /**
   * This is the minimum header length for new stores; record data starts here unless the fields
   * outgrow it.
   */
  private static final int DEFAULT_HEADER_SIZE = 1024;
  private static final int DEFAULT_PAGE_SIZE = 512;
  private static final int DEFAULT_PAGES_PER_BLOCK = 8;

////////////////////////////////////////////////////////////////
//  Private Attributes
////////////////////////////////////////////////////////////////
  private long creationTime;
  private int version;
  private int recordVersion;
  private long dataOffset;
  private int pageSize;
  private int pagesPerBlock;
  private boolean newStore = true;
  private ByteBuffer writeBuffer;
}
