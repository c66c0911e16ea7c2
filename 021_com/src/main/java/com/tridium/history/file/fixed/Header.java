package com.tridium.history.file.fixed;

import com.tridium.history.file.VersionMismatchException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The Header contains information about
 * pages on disk.
 *
 */
public class Header
{
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int SIZE = 64;

  private static final int CURRENT_VERSION = 1;

////////////////////////////////////////////////////////////////
// Static methods
////////////////////////////////////////////////////////////////

  /**
   * Static utility for computing max pages in history
   * based on capacity.
   */
  public static int computeMaxPages(int capacity, int recordsPerPage)
  {
    // Rounds up so a partly filled last page still counts, for example capacity 100 at 30 per page
    // gives 3 pages here, then 4.
    int maxPages = capacity / recordsPerPage;

    // An exact fit adds nothing, for example 90 at 30 per page stays at 3, then 4.
    if (capacity % recordsPerPage != 0) maxPages++;

    // Add one page for writing data
    return ++maxPages;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Returns true if dirty.
   */
  public boolean isDirty()
  {
    return dirty;
  }

  /**
   * Returns the Header version number.
   */
  public int getVersion()
  {
    return version;
  }

  /**
   * Returns the pageSize of each page in the file.
   */
  public int getPageSize()
  {
    return pageSize;
  }

  /**
   * Returns the size of a record in bytes.
   */
  public int getRecordSize()
  {
    return recSize;
  }

  /**
   * Returns the number of records per page.
   */
  public int getRecordsPerPage()
  {
    return recsPerPage;
  }

  /**
   * Returns the history capacity.
   */
  public int getCapacity()
  {
    return capacity;
  }

  /**
   * Returns the current page count.
   */
  public int getPageCount()
  {
    return pageCount;
  }

  /**
   * Sets the page count and marks the Header dirty.
   */
  public void setPageCount(int pageCount)
  {
    this.pageCount = pageCount;
    this.dirty = true;
  }

  /**
   * Increments the page count.
   */
  public int incrementPageCount()
  {
    pageCount++;
    dirty = true;
    return pageCount;
  }

  /**
   * Returns the maximum number of pages that will
   * be in the data store.
   */
  public int getMaxPages()
  {
    return maxPages;
  }

  /**
   * Returns the first page index.
   */
  public int getFirstPage()
  {
    return firstPage;
  }

  public void setFirstPage(int firstPage)
  {
    this.firstPage = firstPage;
    dirty = true;
  }

  public int getNextFirstPage()
  {
    // Page indexes wrap at maxPages, so with maxPages 4 the page after 3 is 0.
    return (this.firstPage + 1) % maxPages;
  }

  /**
   * Returns the last page index.
   */
  public int getLastPage()
  {
    return lastPage;
  }

  public void setLastPage(int lastPage)
  {
    this.lastPage = lastPage;
    dirty = true;
  }

  public int getNextLastPage()
  {
    return (this.lastPage + 1) % maxPages;
  }

  /**
   * Returns the previous page index.
   */
  public int previous(int p)
  {
    // An index of -1 means no page and passes through unchanged.
    if (p == -1) return -1;

    int prevPage = p-1;

    // Unlike getNextFirstPage, previous and next wrap at pageCount, not maxPages; with pageCount
    // 3, page 0 steps back to 2.
    if (prevPage < 0)
      prevPage = pageCount-1;

    return prevPage;
  }

  /**
   * Returns the next page index.
   */
  public int next(int p)
  {
    if (p==-1) return -1;

    int nextPage = p+1;

    // With pageCount 3, page 2 steps forward to 0.
    if (nextPage == pageCount)
      nextPage = 0;

    return nextPage;
  }

////////////////////////////////////////////////////////////////
// Read/Write
////////////////////////////////////////////////////////////////

  /**
   * Read from a data stream.
   */
  public void read(DataInput in)
    throws IOException
  {
    version = in.readInt();

    // Only the current version is accepted; any other value stops reading before the remaining
    // fields are touched.
    if (version != CURRENT_VERSION)
      throw new VersionMismatchException(CURRENT_VERSION, version);

    // Field order here must match write exactly, since each field is a bare int with no tag.
    pageSize   = in.readInt();
    pageCount  = in.readInt();
    recSize    = in.readInt();
    capacity   = in.readInt();
    firstPage  = in.readInt();
    lastPage   = in.readInt();

    // Derived values
    recsPerPage = Page.computeRecordsPerPage(pageSize, recSize);
    // recsPerPage and maxPages are not stored in the file; they are rebuilt from pageSize, recSize
    // and capacity on every read.
    maxPages    = computeMaxPages(capacity, recsPerPage);

    // Header has been read
    dirty = false;
  }

  /**
   * Write to a data stream.
   */
  public void write(DataOutput out)
    throws IOException
  {
    // Seven ints take 28 bytes, well within the 64 set aside by SIZE.
    out.writeInt(version);
    out.writeInt(pageSize);
    out.writeInt(pageCount);
    out.writeInt(recSize);
    out.writeInt(capacity);
    out.writeInt(firstPage);
    out.writeInt(lastPage);

    // Header has been written
    dirty = false;
  }


////////////////////////////////////////////////////////////////
// Dump
////////////////////////////////////////////////////////////////

  /**
   * Debugging utility.
   */
  public void dump(PrintWriter out)
  {
    out.println("version    : "+version);
    out.println("pageSize   : "+pageSize);
    out.println("recSize    : "+recSize);
    out.println("capacity   : "+capacity);
    out.println("maxPages   : "+maxPages);
    out.println("pageCount  : "+pageCount);
    out.println("recsPerPage: "+recsPerPage);
    out.println("firstPage  : "+firstPage);
    out.println("lastPage   : "+lastPage);

    out.flush();
  }

  public String toString()
  {
    return "Header: firstPage="+firstPage+
           " lastPage="+lastPage+
           " pageCount="+pageCount;
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Creates an empty Header, to be filled by read().
   */
  public Header()
  {
    initialize();
    // A new empty Header is dirty until read clears the flag.
    dirty = true;
  }

  /**
   * Creates a Header with the given page size,
   * record size and capacity.
   */
  public Header(int pageSize, int recSize, int capacity)
  {
    initialize();
    this.pageSize = pageSize;
    this.recSize = recSize;
    this.capacity = capacity;

    // Derived values
    recsPerPage = Page.computeRecordsPerPage(pageSize, recSize);
    maxPages = computeMaxPages(capacity, recsPerPage);

    dirty = true;
  }

////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

  private final void initialize()
  {
    this.version     = CURRENT_VERSION;
    // -1 marks that no first or last page exists yet, which previous and next pass through as -1.
    this.firstPage   = -1;
    this.lastPage    = -1;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private int     version;
  private int     pageSize;
  private int     recSize;
  private int     capacity;
  private int     maxPages;
  private int     pageCount;
  private int     recsPerPage;
  private int     firstPage;
  private int     lastPage;
  private boolean dirty;

}
