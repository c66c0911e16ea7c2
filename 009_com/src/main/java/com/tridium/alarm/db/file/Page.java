package com.tridium.alarm.db.file;

import java.io.IOException;

/**
 * A Page is a window into a block of the AlarmStore file.
 * Each page contains a header, and then any number of bytes
 * for the data.  The header has the following three parts:
 * <pre>
 *   Page Header
 *   ===========
 *   recPage    int 4
 *   recPages   int 4
 *   nextPage   int 4
 * </pre>
 *
 * There is an important distinction between "pages" and "records":
 *   - page: one single fixed size block within the store
 *   - record: one serialized record (which can span multiple pages)
 *
 * The header is simple:
 *   - recPage: the relative page offset within the current record
 *   - recPages: total number of pages in the record
 *   - nextPage: absolute index of next page or -1 if leaf
 */
public class Page
{
  /**
   * Header size is 4 + 4 + 4 = 12.
   */
  public final static int HEADER_SIZE = 12;

  /**
   * Get the relative page offset within the current record.
   */
  public int getPageOfRecord() { return recPage; }

  /**
   * Get the number of pages that the current record which
   * occupies.  If this value is greater than one, then
   * call getNextPage() to get the absolute page index of
   * the next page in the record.
   */
  public int getPagesOfRecord() { return recPages; }

  /**
   * Get the absolute index of the next page in the current
   * record.  This method returns -1 for the last page in the
   * record (and always returns -1 for a loose page).
   */
  public int getNextPage() { return nextPage; }

  /**
   * Read the page header into memory.
   */
  public synchronized void read()
    throws IOException
  {
    // Pages are laid out end to end in a block, so page n starts at byte size * n; for example,
    // page 3 of 512-byte pages starts at 1536.
    Block.Input in = block.getInput();
    in.seek(size * pageInBlock);
    recPage  = in.readInt();
    recPages = in.readInt();
    nextPage = in.readInt();
  }

  /**
   * Write the page header to disk.
   */
  public synchronized void write(int recPage, int recPages, int nextPage, byte[] buf, int off, int len)
    throws IOException
  {
    // Header fields are cached before writing so getters match what was just written, even if the
    // write then throws.
    this.recPage  = recPage;
    this.recPages = recPages;
    this.nextPage = nextPage;

    Block.Output out = block.getOutput();
    out.seek(size * pageInBlock);
    out.writeInt(recPage);
    out.writeInt(recPages);
    out.writeInt(nextPage);
    // A zero length writes only the 12-byte header; clear passes a null buffer and relies on this
    // check.
    if (len != 0) out.write(buf, off, len);
  }

  /**
   * Write an empty page to disk.
   */
  public void clear()
    throws IOException
  {
    // A cleared page has recPage -1, recPages 0 and nextPage -1, so it belongs to no record and
    // links nowhere.
    write(-1, 0, -1, null, 0, 0);
  }

  /**
   * Read a data byte from the page.  This method should return
   * the value of the page's data at the specified offset.
   */
  public synchronized int readData(int off)
    throws IOException
  {
    Block.Input in = block.getInput();
    // Data offsets are relative to the end of the header: data byte 0 sits at size * pageInBlock +
    // 12.
    in.seek(size * pageInBlock + Page.HEADER_SIZE + off);
    return in.read();
  }

  /**
   * Read multiple data bytes from the page.  There is no guarantee
   * len bytes are read back; use the return value for the number
   * read.
   */
  public synchronized int readData(int off, byte[] buf, int boff, int len)
    throws IOException
  {
    Block.Input in = block.getInput();
    in.seek(size * pageInBlock + Page.HEADER_SIZE + off);
    // Clamp so a read never runs into the next page's header; with a 512-byte page and off 500, at
    // most 0 bytes remain.
    int max = size - Page.HEADER_SIZE - off;
    if (max < len)
      return in.read(buf, boff, max);
    else
      return in.read(buf, boff, len);
  }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return recPage + " of " + recPages + ", next=" + nextPage;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public Page(Block block, int pageInBlock, int size)
  {
    this.block       = block;
    this.pageInBlock = pageInBlock;
    this.size        = size;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private Block block;
  private int pageInBlock;
  private int size;
  private int nextPage;
  private int recPage;
  private int recPages;

} // Page
