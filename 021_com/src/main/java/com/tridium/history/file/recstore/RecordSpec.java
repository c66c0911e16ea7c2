package com.tridium.history.file.recstore;

import java.io.IOException;

import javax.baja.sys.BAbsTime;

/**
 * The place of one record in a record store: its page and the block it starts at.
 */
public class RecordSpec
{
  Page page;
  int block;

  public RecordSpec(RecordStore store)
  {
    this.store = store;
    // Block -1 with a null page means no record is placed.
    this.block = -1;
  }

  public RecordSpec(RecordStore store, Page page, int block)
  {
    this.store = store;
    set(page, block);
  }

  /**
   * Place at block of page. If no record starts there, the spec moves back to the start of the
   * record that holds the block (or the page's last record) and false is returned.
   */
  public boolean set(Page page, int block)
  {
    this.page = page;
    this.block = block;
    if (page == null) return false;
    if (page.getBlocksInRec(block) > 0) return true;
    // A block past free starts the search at the last block in use, walking back to the nearest
    // record start. On an empty page it stops at first.
    int b = Math.min(block, page.getFree()-1);
    while (b > page.getFirst() && page.getBlocksInRec(b) == 0) --b;
    this.block = b;
    return false;
  }

  public void copyFrom(RecordSpec src)
  {
    store = src.store;
    page = src.page;
    block = src.block;
  }

  /** The blocks the record takes. */
  public int getBlocksInRec()
  {
    return page.getBlocksInRec(block);
  }

  /**
   * The timestamp of the record: its first 8 bytes.
   */
  public BAbsTime getTimestamp()
    throws IOException
  {
    ReadBlock r = new ReadBlock(store.getBlockSize());
    r.init(page, block);
    // The record's first 8 bytes are read as a big-endian long.
    return BAbsTime.make(r.readLong());
  }

  /**
   * Equal when at the same block of the same page.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof RecordSpec)) return false;
    RecordSpec s = (RecordSpec)o;
    // Pages are compared by index only, so specs holding different Page objects for the same page
    // are equal.
    return s.block == block && (s.page == null ? page == null : page != null && s.page.index == page.index);
  }

  public int hashCode()
  {
    return (page == null ? -1 : page.index) * 31 + block;
  }

  public String toString()
  {
    return "rec:" + (page == null ? -1 : page.index) + ',' + block;
  }

  private RecordStore store;
}
