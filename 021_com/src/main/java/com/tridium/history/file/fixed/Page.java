package com.tridium.history.file.fixed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;

/**
 * Page is one fixed-size page of a fixed-length history file: an 8-byte page header (int
 * first slot, int record count) followed by record slots of recordSize bytes each. Records
 * fill slots in order; trimming from the start moves the first slot forward.
 */
public class Page
{
  static final int HEADER_SIZE = 8;

  /**
   * Number of record slots in a page of the given size.
   */
  public static int computeRecordsPerPage(int pageSize, int recordSize)
  {
    // Integer division drops any leftover bytes: a 512-byte page with 20-byte records gives (512 -
    // 8) / 20 = 25 slots, with 4 bytes unused.
    return (pageSize - HEADER_SIZE) / recordSize;
  }

  public Page(int index, int pageSize, int recordSize)
  {
    this.index = index;
    this.pageSize = pageSize;
    this.recordSize = recordSize;
    this.maxRecords = computeRecordsPerPage(pageSize, recordSize);
    this.data = new byte[pageSize];
    // A new page starts dirty, so it is written out even before any record is added.
    this.dirty = true;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public int getMaxRecords() { return maxRecords; }

  public int getRecordCount() { return count; }

  /** Slot of the first record. */
  public int getFirstIndex() { return first; }

  /** Slot of the last record (first - 1 when empty). */
  public int getLastIndex() { return first + count - 1; }

  public boolean isDirty() { return dirty; }

////////////////////////////////////////////////////////////////
// Records
////////////////////////////////////////////////////////////////

  /**
   * Append a record after the last slot; false if the page is full.
   */
  public boolean append(BHistoryRecord rec)
    throws IOException
  {
    // Trimmed slots are never reused, because the next slot always follows the last record. A page
    // trimmed from the start therefore fills sooner.
    int slot = first + count;
    if (slot >= maxRecords) return false;
    put(slot, rec);
    count++;
    return true;
  }

  /**
   * Read the record at a slot into rec.
   */
  public void read(int slot, BHistoryRecord rec)
    throws IOException
  {
    check(slot);
    rec.read(new DataInputStream(new ByteArrayInputStream(data, offset(slot), recordSize)));
  }

  /**
   * Overwrite the record at a slot.
   */
  public void set(int slot, BHistoryRecord rec)
    throws IOException
  {
    check(slot);
    put(slot, rec);
  }

  /**
   * The timestamp of the record at a slot (its first 8 bytes).
   */
  public BAbsTime readTimestamp(int slot)
    throws IOException
  {
    check(slot);
    long millis = 0;
    int off = offset(slot);
    // The timestamp is read big-endian, matching DataOutput.writeLong, so a record must write its
    // timestamp as its first long.
    for (int i = 0; i < 8; ++i) millis = (millis << 8) | (data[off + i] & 0xFF);
    return BAbsTime.make(millis);
  }

  /**
   * Drop up to n records from the start; returns how many remain.
   */
  public int trimFromStart(int n)
  {
    // Asking for more records than the page holds empties the page rather than failing.
    if (n > count) n = count;
    first += n;
    count -= n;
    dirty = true;
    return count;
  }

  private void put(int slot, BHistoryRecord rec)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(recordSize);
    rec.write(new DataOutputStream(bytes));
    // Every slot has the same width, so a record of any other length would shift into or leave a
    // gap before the next slot.
    if (bytes.size() != recordSize)
      throw new IOException("Record size " + bytes.size() + " != " + recordSize);
    System.arraycopy(bytes.toByteArray(), 0, data, offset(slot), recordSize);
    dirty = true;
  }

  private void check(int slot)
    throws IOException
  {
    if (slot < first || slot >= first + count)
      throw new IOException("No record in slot " + slot + " of page " + index);
  }

  private int offset(int slot) { return HEADER_SIZE + slot * recordSize; }

////////////////////////////////////////////////////////////////
// I/O
////////////////////////////////////////////////////////////////

  /**
   * Read the whole page; a page past the end of the file reads as empty.
   */
  public void read(DataInput in)
    throws IOException
  {
    try
    {
      in.readFully(data);
      // The header ints are big-endian, as write() puts them into data.
      first = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
      count = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
      // The header is checked before any slot offset is computed from it, so a damaged header
      // cannot index past data.
      if (first < 0 || count < 0 || first + count > maxRecords)
        throw new IOException("Corrupt page " + index + ": first=" + first + " count=" + count);
    }
    catch (java.io.EOFException e)
    {
      // readFully hit the end of the file before this page, so the page reads as empty rather than
      // failing.
      first = 0;
      count = 0;
    }
    dirty = false;
  }

  public void write(DataOutput out)
    throws IOException
  {
    data[0] = (byte)(first >>> 24); data[1] = (byte)(first >>> 16);
    data[2] = (byte)(first >>> 8);  data[3] = (byte)first;
    data[4] = (byte)(count >>> 24); data[5] = (byte)(count >>> 16);
    data[6] = (byte)(count >>> 8);  data[7] = (byte)count;
    // The header is stored into data itself, so the whole page goes out in one write.
    out.write(data);
    dirty = false;
  }

  public String toString()
  {
    return "page " + index + " [" + first + ".." + getLastIndex() + "] of " + maxRecords;
  }

  final int index;
  private final int pageSize;
  private final int recordSize;
  private final int maxRecords;
  private final byte[] data;
  private int first;
  private int count;
  private boolean dirty;
}
