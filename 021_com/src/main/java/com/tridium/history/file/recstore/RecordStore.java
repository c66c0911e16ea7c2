package com.tridium.history.file.recstore;

import com.tridium.history.EmptyHistoryCursor;
import com.tridium.history.file.BFileHistoryTable;
import com.tridium.history.io.RandomAccess;

import java.io.IOException;

import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.history.HistoryException;
import javax.baja.history.ITruncatable;
import javax.baja.io.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;
import javax.baja.util.BTypeSpec;

/**
 * This is the main class for encapsulating an auto-rolling history store.
 * This class manages the overall store file, including the maintenance of
 * blocks in each page, the header for the store, and writing of pages.
 */
public class RecordStore
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** Get the RecordStoreHeader for this RecordStore. */
  public RecordStoreHeader getHeader()
  {
    synchronized(table.getTableLock()) { return header; }
  }

  /** Get the record count for this RecordStore. */
  public int getRecordCount()
  {
    synchronized(table.getTableLock())
    {
      return header.getRecordCount();
    }
  }

  /** Get the Page count for this RecordStore. */
  public int getPageCount()
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      // Pages follow the header back to back, so the page count is the file length past the header
      // divided by the page size; a partial trailing page is not counted.
      return (int)((table.getAccess().length()-header.getSize())/pageSize);
    }
  }

  /** Get the byte size for each page of this RecordStore. */
  public int getPageSize()
  {
    synchronized(table.getTableLock()) { return pageSize; }
  }

  /** Get the block size used as the underlying storage unit for the RecordStore. */
  public int getBlockSize()
  {
    synchronized(table.getTableLock()) { return header.getBlockSize(); }
  }

////////////////////////////////////////////////////////////////
// Open/Create
////////////////////////////////////////////////////////////////

  protected void create(int blockSize, int pageBlocks)
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      RandomAccess access = table.getAccess();
      access.seek(0);
      // Page size and capacity come from the same block size and blocks-per-page that go into the
      // header, so a file created here reopens with identical geometry.
      pageSize = Page.computePageSize(blockSize, pageBlocks);
      pageCapacity = Page.computeCapacity(blockSize, pageBlocks);
      header = new RecordStoreHeader(blockSize, pageBlocks);
      header.write(access);
      // The write buffer holds one block to start with; a record is serialized here first so its
      // length is known before a page is chosen.
      writeBuffer = new ByteBuffer(blockSize);
      updateReader = new ReadBlock(blockSize);
    }
  }

  /**
   * Rebuilds the in-memory state from the header at offset 0. An index of -1 marks an absent first
   * or last page, and both are -1 only for a store with no pages yet.
   */
  protected void open()
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      RandomAccess access = table.getAccess();
      access.seek(0);
      header = new RecordStoreHeader();
      header.read(access);
      pageSize = Page.computePageSize(header.getBlockSize(), header.getPageBlocks());
      pageCapacity = Page.computeCapacity(header.getBlockSize(), header.getPageBlocks());
      writeBuffer = new ByteBuffer(header.getBlockSize());
      int fp = header.getFirstPage();
      int lp = header.getLastPage();

      if (fp != -1)
        firstPage = readPage(fp);
      else
        firstPage = null;

      if (lp != -1)
      {
        // This assumes the first page is present whenever a last page is; when both indices match,
        // one Page object is shared so writes to either reference hit the same buffer.
        if (lp == firstPage.index)
          lastPage = firstPage;
        else
          lastPage = readPage(lp);
      }
      else
        lastPage = null;

      updateReader = new ReadBlock(header.getBlockSize());
    }
  }

////////////////////////////////////////////////////////////////
// Flush
////////////////////////////////////////////////////////////////

  /**
   * Ensure header and dirty pages are written to disk
   */
  public boolean flush()
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      // True if anything was written to disk, whether a page or the header.
      boolean dirty = false;

      if (firstPage != null)
      {
        boolean ret = false;
        ret = writePage(firstPage);
        if (ret || dirty)
        {
          dirty = true;
        }
      }
      if (lastPage != null)
      {
        boolean ret = false;
        ret = writePage(lastPage);
        if (ret || dirty)
        {
          dirty = true;
        }
      }
      if (dirtyPages != null)
      {
        for (int i=0; i<DIRTY_CACHE_SIZE; ++i)
        {
          Page p = dirtyPages[i];
          if (p != null)
          {
            boolean ret = false;
            ret = writePage(p);
            if (ret || dirty)
            {
              dirty = true;
            }
          }
        }

        // After a flush every cached dirty page has been written, so the cache is dropped and the
        // next out-of-range update starts a fresh one.
        dirtyPages = null;
        oldestDirtyPageIndex = 0;
      }
      // The header goes last, after the pages it refers to have been written.
      if (header.isDirty())
      {
        RandomAccess access = table.getAccess();
        dirty = true;
        access.seek(0);
        header.write(access);
      }

      return dirty;
    }
  }

////////////////////////////////////////////////////////////////
// Append
////////////////////////////////////////////////////////////////

  /**
   * Write a record at the end of the current record list.
   * If space is available, the record is written to the
   * last page, otherwise a new page is added.
   *
   * @param rec The record to write
   *
   * @exception IOException On failure
   */
  public void append(BHistoryRecord rec)
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      BCapacity capacity = config.getCapacity();
      boolean trim = false;
      int limitRecs = Integer.MAX_VALUE;

      // A record-count limit applies only when the capacity is by record count. With the stop
      // policy, new records are silently dropped once the limit is reached; any other policy trims
      // the oldest records after the append.
      if (capacity.isByRecordCount())
      {
        BFullPolicy policy = config.getFullPolicy();
        limitRecs = capacity.getMaxRecords();

        if (policy == BFullPolicy.stop)
        {
          if (header.getRecordCount() >= limitRecs)
          {
            return;
          }
        }
        else
        {
          trim = true;
        }
      }

      // write to temp buffer
      writeBuffer.reset();
      rec.write(writeBuffer);
      // A record must fit within one page's capacity; a record that cannot be truncated to fit is
      // rejected, and the record count stays unchanged.
      if (writeBuffer.getLength() > pageCapacity)
      {
        // if the record is truncatable, do so and reserialize
        // otherwise throw this page overflow exception
        if ((rec instanceof ITruncatable) && ((ITruncatable)rec).truncate(pageCapacity))
        {
          writeBuffer.reset();
          rec.write(writeBuffer);
        }
        else
        {
          throw new IOException("Page overflow: "+writeBuffer.getLength()+" > "+pageCapacity);
        }
      }

      // write to page
      Page page = getWritePage(writeBuffer.getLength(), trim);
      page.appendRecord(writeBuffer.getBytes(), 0, writeBuffer.getLength());
      header.incrementRecordCount();

      // if we have a limited number of records configured for the history
      // prune off the first records
      if (trim)
      {
        // Every trim removes one record from the start of the first page. Once that page is empty,
        // the first page moves to the next one. Flushing on each side keeps the header's first
        // page index in step with the page contents on disk.
        while (header.getRecordCount() > limitRecs)
        {
          firstPage.trimFromStart();
          header.decrementRecordCount();
          if (firstPage.isEmpty())
          {
            // flush before and after moving on to the next first page
            flush();
            firstPage = firstPage.nextPage();
            header.setFirstPage(firstPage.index);
            flush();
          }
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Update
////////////////////////////////////////////////////////////////

  /**
   * Update the record at the specified time with
   * the new record.  Both records should be of the
   * same type and blocks.
   *
   * @param oldRec old record for match off of timestamp
   * @param newRec new record to replace match with
   *
   * @exception IOException On failure
   */
  public void update(BHistoryRecord oldRec, BHistoryRecord newRec)
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      // The match is found by the new record's timestamp, so the old and new records must have
      // equal timestamps.
      RecordSpec spec = findRecord(newRec.getTimestamp(), RecordStore.EQUAL);
      if (spec == null)
      {
        throw new IOException("Record not found with timestamp "+newRec.getTimestamp()+'.');
      }
      // read the old record at the specified timestamp, if it is not null
      if (oldRec != null)
      {
        // When an old record is supplied, it is filled with the stored values before they are
        // overwritten.
        updateReader.init(spec.page, spec.block);
        oldRec.read(updateReader);
      }

      // write new record to temp buffer
      writeBuffer.reset();
      newRec.write(writeBuffer);

      if (writeBuffer.getLength() > pageCapacity)
      {
        throw new IOException("Page overflow: "+writeBuffer.getLength()+" > "+pageCapacity);
      }

      // write to page
      Page page = spec.page;
      page.updateRecord(spec.block, writeBuffer.getBytes(), 0, writeBuffer.getLength());

      // The first and last pages always stay in memory and are written by flush, so only other
      // pages go into the dirty cache.
      if (page == lastPage || page == firstPage)
      {
        return;
      }

      if (dirtyPages == null)
      {
        dirtyPages = new Page[DIRTY_CACHE_SIZE];
        oldestDirtyPageIndex = 0;
        dirtyPages[oldestDirtyPageIndex] = page;
        return;
      }

      // find an open slot
      for (int i=0; i<DIRTY_CACHE_SIZE; ++i)
      {
        if (dirtyPages[i] == null)
        {
          dirtyPages[i] = page;
          return;
        }
      }

      // write/evict the oldest if no open slots in the cache
      writePage(dirtyPages[oldestDirtyPageIndex]);
      dirtyPages[oldestDirtyPageIndex] = page;
      ++oldestDirtyPageIndex;
      if (oldestDirtyPageIndex == DIRTY_CACHE_SIZE) oldestDirtyPageIndex = 0;
    }
  }

////////////////////////////////////////////////////////////////
// Cursor
////////////////////////////////////////////////////////////////

  /**
   * Return a new cursor for the complete contents of the history
   */
  public HistoryCursor scan()
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      if (header.getRecordCount() == 0 || firstPage == null)
      {
        return new EmptyHistoryCursor(config, config.makeRecord(), null);
      }
      RecordSpec start = new RecordSpec(this, firstPage, firstPage.getFirst());
      return new RecordStoreCursor(this, config, start, null, null);
    }
  }

  /**
   * Return a new cursor to interogate the records in the range specified.
   *
   * @param startTime Start time, inclusive, or the first record.
   * @param endTime End time, inclusive, or the last record.
   */
  public Cursor query(BAbsTime startTime, BAbsTime endTime)
    throws IOException, HistoryException
  {
    synchronized(table.getTableLock())
    {
      if (header.getRecordCount() == 0 || firstPage == null)
      {
        return new EmptyHistoryCursor(config, config.makeRecord(), null);
      }

      RecordSpec spec = null;
      if ((startTime != null) && (!startTime.isNull()))
        spec = findRecord(startTime, RecordStore.EQUAL_OR_AFTER);
      else
        spec = new RecordSpec(this, firstPage, firstPage.getFirst());

      if (spec == null)
        return new EmptyHistoryCursor(config, config.makeRecord(), null);

      // The first record at or after the start time is already past the end time, so the range
      // holds no records.
      if (((spec != null)) && (endTime != null) && (!endTime.isNull()) && (spec.getTimestamp().isAfter(endTime)))
        return new EmptyHistoryCursor(table.getConfig(), config.makeRecord(), null);

      return new RecordStoreCursor(this, config, spec, endTime, null);
    }
  }

  /**
   * Return a new cursor over the records in the range specified,
   * in descending order.
   */
  public Cursor queryDesc(BAbsTime time, BAbsTime fTime)
    throws IOException, HistoryException
  {
    synchronized(table.getTableLock())
    {
      if (header.getRecordCount() == 0 || firstPage == null)
      {
        return new EmptyHistoryCursor(config, config.makeRecord(), null);
      }

      RecordSpec spec = null;
      if ((fTime != null) && (!fTime.isNull()))
        spec = findRecord(fTime, RecordStore.EQUAL_OR_BEFORE);
      else
        spec = new RecordSpec(this, lastPage, lastPage.getFree()-1);

      if (spec == null)
        return new EmptyHistoryCursor(config, config.makeRecord(), null);

      // The start record comes before the lower bound, so no records fall inside the range.
      if (((spec != null)) && (time != null) && (spec.getTimestamp().isBefore(time)))
        return new EmptyHistoryCursor(table.getConfig(), config.makeRecord(), null);

      return new RecordStoreDescendingCursor(this, config, spec, time, null);
    }
  }

////////////////////////////////////////////////////////////////
// first and last
////////////////////////////////////////////////////////////////

  /**
   * Get the first timestamp.
   */
  public BAbsTime getFirstTimestamp()
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      if (header.getRecordCount() == 0)
      {
        return BAbsTime.NULL;
      }
      RecordSpec spec = new RecordSpec(this, firstPage, firstPage.getFirst());
      return spec.getTimestamp();
    }
  }

  /**
   * Get the last timestamp, read from the last block in use
   * on the last page.
   */
  public BAbsTime getLastTimestamp()
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      if (header.getRecordCount() == 0)
      {
        return BAbsTime.NULL;
      }
      RecordSpec spec = new RecordSpec(this, lastPage, lastPage.getFree()-1);
      return spec.getTimestamp();
    }
  }

  /**
   * Get the last BHistoryRecord.
   */
  public BHistoryRecord getLastRecord()
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      if (header.getRecordCount() == 0)
      {
        return null;
      }

      RecordSpec end = new RecordSpec(this, lastPage, lastPage.getFree()-1);
      RecordStoreCursor cursor = new RecordStoreCursor(this, config, end, null, null);
      if (cursor.next()) return (BHistoryRecord)cursor.get();
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Find
////////////////////////////////////////////////////////////////

  public static final int EQUAL_OR_AFTER  = 0;
  public static final int EQUAL_OR_BEFORE = 1;
  public static final int EQUAL           = 2;

  /**
   * Find a record via a search on the timestamp
   *    EQUAL_OR_AFTER:  the record that matches exactly or immediately after
   *    the specified timestamp.
   *    EQUAL_OR_BEFORE: the record that matches exactly or immediately before
   *    the specified timestamp.
   *    EQUAL:           the record that matches exactly.
   *
   * @param mode One of EQUAL_OR_AFTER, EQUAL_OR_BEFORE, or EQUAL.
   *
   * @return A RecordSpec for the page and block of the record, or null
   * if not found.
   *
   * NOTE: while the algorithm is based on a binary search, it is
   * NOT a pure binary search, as it will linear search a final few blocks when it
   * gets close.
   */
  public RecordSpec findRecord(BAbsTime time, int mode)
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      if (header.getRecordCount() == 0)
      {
        return null;
      }

      RecordSpec ret = new RecordSpec(this);

      int numPg = getPageCount();
      // Pages are used as a ring. The first page can sit after the last page in the file, so
      // indices are compared through pageDelta and not directly.
      RecordSpec bot = new RecordSpec(this, firstPage, firstPage.getFirst());

      // first check for match of first and last page timestamps only
      {
        BAbsTime botStamp = bot.getTimestamp();
        if (time.equals(botStamp))
        {
          return bot;
        }
      }

      RecordSpec top = new RecordSpec(this, lastPage, lastPage.getFirst());

      {
        BAbsTime topStamp = top.getTimestamp();
        if (time.equals(topStamp))
        {
          return top;
        }
 
        if (time.isBefore(bot.getTimestamp()))
        {
          if (mode == EQUAL_OR_AFTER)
          {
            return bot;
          }
          return null;
        }
      }

      // Binary search over pages, using the first record of each page. The loop ends once bot and
      // top are less than two pages apart.
      if (!time.isAfter(top.getTimestamp()))
      {
        BAbsTime stamp;
        int delta;

        do
        {
          ret = spec(ret, bot.page.index, top.page.index, numPg);
          stamp = ret.getTimestamp();

          if (time.equals(stamp))
          {
            return ret;
          }

          if (time.isBefore(stamp))
          {
            top.copyFrom(ret);
          }
          else // after
          {
            bot.copyFrom(ret);
          }
          delta = pageDelta(bot.page.index, top.page.index, numPg);
        }
        while (delta >= 2);

        // we are now within one page of the record, or quite possibly on the
        // record if between pages.  we handle cases such as discontinuous
        // pages (first page after last page) and collapse to one page.

        if (delta == 0)
        {
          ret.copyFrom(bot);
        }
        else if (time.isAfter(top.getTimestamp()))
        {
          ret.copyFrom(top);
        }
        else 
        {
          ret.copyFrom(bot);
        }
      }
      else
      {
        // after the first record of the last page
        ret.copyFrom(top);
      }

      // bound the search to the records of the chosen page
      bot.copyFrom(ret);
      // Narrow the search to the blocks of the chosen page, from its first record to the block
      // just before its free block.
      top.set(bot.page, bot.page.getFree()-1);

      if (bot.equals(top)) // one record only
      {
        if (mode == EQUAL_OR_BEFORE)
        {
          return bot;
        }
        else if ((mode == EQUAL_OR_AFTER) && (top.page.index == header.getLastPage()))
        {
          return null;
        }
        else if (mode == EQUAL_OR_AFTER)
        {
          Page p = top.page.nextPage();
          top.set(p, p.getFirst());
          return top;
        }
      }

      if (time.equals(top.getTimestamp()))
      {
        return top;
      }
      if (time.isAfter(top.getTimestamp()))
      {
        if (mode == EQUAL_OR_BEFORE)
        {
          return top;
        }
        else if ((mode == EQUAL_OR_AFTER) && (top.page.index == header.getLastPage()))
        {
          return null;
        }
        else if (mode == EQUAL_OR_AFTER)
        {
          Page p = top.page.nextPage();
          top.set(p, p.getFirst());
          return top;
        }
      }

      // Binary search over the blocks in the page. When the midpoint is bot itself (bot and top
      // are neighbours) or ret.set rejects it (it is not the start of a record), a linear walk
      // finishes the search. In that walk tmp holds the last record before the time, used for
      // EQUAL_OR_BEFORE; an EQUAL search that finds no record gives null.
      ret.set(null, -1);

      while (true)
      {
        int slice = (bot.block + top.block)/2;

        if ((slice == bot.block) || !ret.set(bot.page, slice))
        {
          // linear search of the remaining records
          RecordSpec tmp = new RecordSpec(this);
          while (time.isAfter(bot.getTimestamp()) && !bot.equals(top))
          {
            tmp.copyFrom(bot);
            bot.set(bot.page, bot.block+bot.getBlocksInRec());
          }

          if (time.equals(bot.getTimestamp()))
          {
            return bot;
          }
          else if (mode == EQUAL_OR_BEFORE)
          {
            return tmp;
          }
          else if (mode == EQUAL_OR_AFTER)
          {
            return bot;
          }
          return null;
        }

        if (time.equals(ret.getTimestamp()))
        {
          return ret;
        }
        else if (time.isAfter(ret.getTimestamp()))
        {
          bot.copyFrom(ret);
        }
        else
        {
          top.copyFrom(ret);
        }
      }
    }
  }

  /**
   * Picks the middle page between bot and top. When the range wraps, the middle is counted forward
   * from bot modulo numPg. For example, with numPg=10, bot=8 and top=2,
   * slice=(8+(10-8+2+1)/2)%10=0.
   */
  private final RecordSpec spec(RecordSpec ret, int bot, int top, int numPg)
    throws IOException
  {
    // handle continuous and discontinuous page ranges
    // hanlde discontinuous case by moving across discontinuity by chopping numPg
    // in half and moving that many pages across the discontinuity.
   
    int slice = -1;
    if (bot < top)
    {
      slice = (bot+top)/2;
    }
    else
    {
      slice = (bot+(numPg-bot+top+1)/2)%numPg;
    }

    Page s = readPage(slice);
    
    if (ret == null)
    {
      ret = new RecordSpec(this, s, s.getFirst());
    }
    else
    {
      ret.set(s, s.getFirst());
    }
    
    return ret;
  }

  /**
   * Counts the forward distance from low to hi around the page ring. For example, with low=8, hi=2
   * and numPg=10, the result is 4.
   */
  private final int pageDelta(int low, int hi, int numPg)
  {
    if (low == hi)
    {
      return 0;
    }
    else if (low < hi)
    {
      return hi-low;
    }
    else
    {
      return (hi + numPg - low);
    }
  }

////////////////////////////////////////////////////////////////
// Page
////////////////////////////////////////////////////////////////

  /**
   * Write the page if it is dirty.
   */
  public boolean writePage(Page p)
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      if (!p.isDirty()) return false;

      RandomAccess access = table.getAccess();
      // Page index is cast to long first so that a large index times pageSize cannot overflow int.
      access.seek(header.getSize()+ (long)p.index * pageSize);
      p.write(access);

      return true;
    }
  }

  public Page readPage(int idx)
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      // Pages already held in memory are returned as is. Reading them again from disk would throw
      // away unwritten changes.
      if ((lastPage   != null) && (idx == lastPage.index))  return   lastPage;
      if ((firstPage  != null) && (idx == firstPage.index)) return  firstPage;

      if (dirtyPages != null)
      {
        for (int i=0; i<DIRTY_CACHE_SIZE; ++i)
        {
          if (dirtyPages[i] != null && (idx == dirtyPages[i].index))
          {
            return dirtyPages[i];
          }
        }
      }

      Page ret = new Page(this, idx, header.getBlockSize(), header.getPageBlocks());
      readPage(ret);
      return ret;
    }
  }

  public void readPage(Page p)
    throws IOException
  {
    synchronized(table.getTableLock())
    {
      RandomAccess access = table.getAccess();
      access.seek(header.getSize()+ (long)p.index * pageSize);
      p.read(access);
    }
  }

  /**
   * Get the page to write a record of the given size to.
   */
  private final Page getWritePage(int size, boolean roll)
    throws IOException
  {
    // The first append creates page 0. A page without room for the record causes a move to a new
    // last page.
    if (lastPage == null) newLastPage(roll);
    if (!(lastPage.hasFree(size))) newLastPage(roll);
    return lastPage;
  }

  /**
   * Get the first page
   */
  public Page getFirstPage()
    throws IOException
  {
    synchronized(table.getTableLock()) { return firstPage; }
  }

  /**
   * Get the last page
   */
  public Page getLastPage()
    throws IOException
  {
    synchronized(table.getTableLock()) { return lastPage; }
  }

  /**
   * Call when file needs a new page.
   */
  private final void newLastPage(boolean roll)
    throws IOException
  {
    // The outgoing last page is written before the reference moves on.
    if (lastPage != null) writePage(lastPage);

    int next = header.getLastPage() + 1;

    if ((header.getFirstPage()==-1) && (header.getLastPage()==-1))
    {
      lastPage = new Page(this, next, header.getBlockSize(), header.getPageBlocks());
      writePage(lastPage);
      header.setLastPage(next);
      firstPage = lastPage;
      header.setFirstPage(firstPage.index);
      return;
    }

    if (roll)
    {
      // The file has reached its end. Page 0 is reused only when the first page index is at least
      // 2, so the wrap cannot land on or next to the first page. Otherwise the file grows.
      if (next == getPageCount())
      {
        if (firstPage.index < 2)
        {
          // append a new last page to the file
          lastPage = new Page(this, next, header.getBlockSize(), header.getPageBlocks());
          writePage(lastPage);
          header.setLastPage(next);
        }
        else
        {
          // wrap around to page 0
          lastPage = readPage(0);
          // Reusing a page drops the records it held, so the header count is lowered by the number
          // cleared.
          int cleared = lastPage.clear();
          header.setRecordCount(header.getRecordCount()-cleared);
          header.setLastPage(0);
        }
      }
      else
      {
        // The ring is full. The oldest page becomes the new last page, and the first page moves
        // forward one.
        if (next == firstPage.index) // reuse the first page
        {
          lastPage = firstPage;
          firstPage = firstPage.nextPage();
          header.setFirstPage(firstPage.index);
        }
        else
        {
          lastPage = readPage(next);
        }
        int cleared = lastPage.clear();
        header.setRecordCount(header.getRecordCount()-cleared);
        header.setLastPage(lastPage.index);
      }
    }
    else
    {
      // Without rolling, the file always grows by one page.
      lastPage = new Page(this, next, header.getBlockSize(), header.getPageBlocks());
      writePage(lastPage);
      header.setLastPage(next);
      if (header.getFirstPage() == -1)
      {
        firstPage = lastPage;
        header.setFirstPage(firstPage.index);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Test
////////////////////////////////////////////////////////////////

  public static BHistoryConfig cfg(BCapacity cap, BFullPolicy pol)
  {
    BHistoryConfig cfg = new BHistoryConfig(BHistoryId.make("test", "var"),
      BTypeSpec.make("history", "StringTrendRecord"));
    cfg.setCapacity(cap);
    cfg.setFullPolicy(pol);
    return cfg;
  }

////////////////////////////////////////////////////////////////
// Ctor
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    dirtyPages = null;
    oldestDirtyPageIndex = 0;
  }

  public RecordStore(BHistoryConfig config, BFileHistoryTable table)
    throws IOException
  {
    initFields();
    this.config = config;
    this.table  = table;

    // This constructor opens an existing store only; an empty file is rejected and not created.
    if (table.getAccess().length() == 0)
    {
      throw new IOException("Invalid or corrupt record store.");
    }
    open();
  }

  public RecordStore(BHistoryConfig config, BFileHistoryTable table, int blockSize, int pageBlocks)
    throws IOException
  {
    initFields();
    this.config = config;
    this.table  = table;
    // An empty file gets a new store with the given geometry; otherwise the geometry stored in the
    // header wins and the arguments are ignored.
    if (table.getAccess().length() == 0)
    {
      create(blockSize, pageBlocks);
    }
    else
    {
      open();
    }
  }

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  private static final int DIRTY_CACHE_SIZE = 5;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Page[] dirtyPages;
  private int    oldestDirtyPageIndex;
  private BHistoryConfig     config;
  private BFileHistoryTable  table;      // the history we are working with
  private RecordStoreHeader  header;     // the first block of the file
  private ByteBuffer         writeBuffer;
  private Page               firstPage;  // first page
  
  private Page               lastPage;  // last page
  private int                pageSize;  // bytes
  private int                pageCapacity;  // bytes
  private ReadBlock          updateReader;   // tmp reader for records

}
