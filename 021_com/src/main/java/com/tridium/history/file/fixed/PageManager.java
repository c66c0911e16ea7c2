/*
 * Stores fixed-size history records in a file laid out as a 64-byte header followed by equal-sized
 * pages that are reused as a ring. The first and last live pages stay in memory, plus one
 * most-recently-read page. Appends go to the last page, and when it fills, nextLast claims the
 * next ring slot. Once the record count passes capacity, the oldest records are trimmed from the
 * first page, and the first page moves on when that trim reports zero. Lookups map a logical
 * record number, where 0 is the oldest, to a page and slot through getRecordSpec, and findRecord
 * binary-searches those numbers by timestamp to give the RecordSpec positions that query and
 * queryDesc hand to cursors. Either the four-argument constructor and create, or the two-argument
 * constructor and open, must run before other calls, and most public methods hold the table lock.
 */
package com.tridium.history.file.fixed;

import com.tridium.history.EmptyHistoryCursor;
import com.tridium.history.SchemaChangeException;
import com.tridium.history.file.BFileHistoryTable;

import java.io.IOException;
import java.io.PrintWriter;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.HistoryCursor;
import javax.baja.history.HistoryException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Cursor;

public class PageManager
{
    /**
     * Search modes for findRecord: nearest at or after the time, nearest at or before it, or exact
     * match only.
     */
    private final static int EQUAL_OR_AFTER = 0;
    private final static int EQUAL_OR_BEFORE = 1;
    private final static int EQUAL = 2;
    /**
     * One-millisecond step the queries use to look just outside an inclusive range for the
     * boundary records.
     */
    private final static BRelTime ONE_MILLI = BRelTime.make(1L);

    private BFileHistoryTable table;
    /**
     * Persisted layout and ring pointers, written back at file offset 0 only when dirty.
     */
    private Header header;
    private int recordSize;
    /**
     * Cached number of live records; -1 means not yet computed, which makes getRecordCount
     * recount.
     */
    private int recordCount;
    /**
     * Maximum records kept; append trims the oldest records once this is exceeded.
     */
    private int capacity;
    /**
     * In-memory copies of the oldest and newest live pages; they are the same object when first
     * and last share an index.
     */
    private Page firstPage;
    private Page lastPage;
    /**
     * Single-slot cache for the last page read through getPage that is neither first nor last; it
     * is written back if dirty when replaced.
     */
    private Page recent;

    /**
     * Claims the first page through nextLast, so it needs the header built by the four-argument
     * constructor and fails on a manager made for open.
     */
    public void create() throws IOException
    {
        if (header == null)
            throw new IllegalStateException("For create, pageSize and recsPerPage must be specified.");

        // write first page
        nextLast();
    }

    /**
     * Reads the header and checks the stored record size against the expected one. It then repairs
     * the header and file length so they match the whole pages on disk, loads the first and last
     * pages, and counts the records.
     */
    public void open() throws IOException
    {
        synchronized(table.getTableLock())
        {
            // read header
            header = readHeader(null);
            if (header.getRecordSize() != recordSize)
                throw new SchemaChangeException("Record length has changed: " + header.getRecordSize() + " != " + recordSize);

            // verify data file isn't corrupted
            long len = table.length() - 64L;
            // Data starts after the 64-byte header; e.g. pageSize 1024 and a file length of
            // 64+2500 give pCount 2 with a 452-byte remainder.
            long pSize = header.getPageSize();
            int page = (int)(len % pSize);
            int pCount = (int)(len / pSize);
            // A partial trailing page is cut off. First and last pointers that lie beyond the
            // remaining pages are reset before the file is shortened to 64 + pCount*pSize.
            if (page != 0)
            {
                header.setPageCount(pCount);
                if (header.getLastPage() > pCount-1) header.setLastPage(pCount-1);
                if (header.getFirstPage() > pCount-1) header.setFirstPage(header.getNextFirstPage());
                writeHeader();
                table.setLength(64L + pCount*pSize);
            }

            // consistency fixes
            if (pCount != header.getPageCount())
            {
                // The header may list a different page count than the file holds even when the
                // length is exact; the count from the file length wins.
                header.setPageCount(pCount);
                if (header.getLastPage() > pCount-1) header.setLastPage(pCount-1);
                if (header.getFirstPage() > pCount-1) header.setFirstPage(header.getNextFirstPage());
                writeHeader();
            }

            // configure
            capacity = header.getCapacity();

            // load first and last pages
            int firstIndex = header.getFirstPage();
            int lastIndex  = header.getLastPage();
            firstPage = readPage(firstIndex);
            // With one live page both fields share one object, so edits through either stay in
            // step.
            if (firstIndex == lastIndex) lastPage = firstPage;
            else lastPage = readPage(lastIndex);

            // perform a correction if the lastPage was never written
            if (lastPage.getRecordCount() == 0)
            {
                // previousPage gives -1 when the last page is also the first, in which case the
                // empty page is kept.
                int prevIndex = previousPage(lastPage.index);
                if (prevIndex != -1)
                {
                    // fix it
                    lastPage = readPage(prevIndex);
                    header.setPageCount(pCount--);
                    header.setLastPage(lastPage.index);
                    writeHeader();
                }
            }

            // compute record count
            computeRecordCount();
        }
    }

    /**
     * Writes back each cached page that is dirty and reports whether any write happened. Each
     * writePage call comes before its ||, so no write is skipped by short-circuiting.
     */
    public boolean flush() throws IOException
    {
        synchronized(table.getTableLock())
        {
            boolean written = writePage(firstPage);
            if (writePage(lastPage) || written) written = true;
            if (writePage(recent) || written) written = true;
            return written;
        }
    }

    /**
     * Flushes with any error ignored, then drops the page caches and marks the record count as
     * unknown.
     */
    public void close()
    {
        try { flush(); } catch(Exception e) { }
        recent = null;
        firstPage = lastPage = null;
        recordCount = -1;
    }

    /**
     * Counts the full pages strictly between first and last, times records per page, and adds the
     * partial counts held on the first and last pages.
     */
    public int computeRecordCount() throws IOException
    {
        synchronized(table.getTableLock())
        {
            int pageCount = header.getPageCount();

            // empty case
            if (pageCount == 0)
            {
                recordCount = 0;
                return 0;
            }

            // compute number of records on full pages
            int fullPageCount = 0;
            // When the ring wraps, e.g. 10 pages with first 8 and last 2, the full pages are 9, 0
            // and 1: (10-8)-1+2 = 3.
            if (firstPage.index < lastPage.index)
                fullPageCount = (lastPage.index - firstPage.index) - 1;
            else if (lastPage.index < firstPage.index)
                fullPageCount = (pageCount - firstPage.index) - 1 + lastPage.index;
            recordCount = fullPageCount * header.getRecordsPerPage();

            // add first page records
            recordCount += firstPage.getRecordCount();

            // add last page records (if different from first)
            if (firstPage != lastPage)
                recordCount += lastPage.getRecordCount();

            return recordCount;
        }
    }

    /**
     * Returns the cached count, recomputing only after it has been reset to -1.
     */
    public int getRecordCount()
            throws IOException
    {
        synchronized(table.getTableLock())
        {
            if (recordCount != -1)
                return recordCount;
            return computeRecordCount();
        }
    }

    public BAbsTime getFirstTimestamp()
            throws IOException
    {
        synchronized(table.getTableLock())
        {
            // get first record time
            if (firstPage.getRecordCount() == 0)
                return BAbsTime.NULL;
            else
                return firstPage.readTimestamp(firstPage.getFirstIndex());
        }
    }

    public BAbsTime getLastTimestamp()
            throws IOException
    {
        synchronized(table.getTableLock())
        {
            // get last record time
            if (lastPage.getRecordCount() == 0)
                return BAbsTime.NULL;
            else
                return lastPage.readTimestamp(lastPage.getLastIndex());
        }
    }

    /**
     * Reads the newest record into a fresh instance of the configured record type.
     */
    public BHistoryRecord getLastRecord()
            throws IOException
    {
        synchronized(table.getTableLock())
        {
            // get last record
            if (lastPage.getRecordCount() == 0)
                return null;
            BHistoryRecord result = (BHistoryRecord)table.getConfig().getRecordType().getInstance();
            lastPage.read(lastPage.getLastIndex(), result);
            return result;
        }
    }

    /**
     * Adds a record at the end, claiming a new last page when the current one refuses it; a
     * refusal on the fresh page as well is an error.
     */
    public void append(BHistoryRecord rec)
            throws IOException, HistoryException
    {
        synchronized(table.getTableLock())
        {
            // might need a new last
            if (!lastPage.append(rec))
            {
                nextLast();
                if (!lastPage.append(rec))
                    throw new IOException("Cannot append record.");
            }

            // account now since *something* is there
            recordCount++;

            // if we are at capacity, advance first page
            if (recordCount > capacity)
            {
                // Over capacity by n records, e.g. capacity 100 and count 101, trims n from the
                // oldest end. A zero result advances the first page and persists the new first
                // pointer.
                if (firstPage.trimFromStart(recordCount - capacity) == 0)
                {
                    nextFirst();
                    writeHeader();
                }
                // The count is pinned back to capacity after trimming.
                recordCount = capacity;
            }
        }
    }

    /**
     * Locates the stored record by the new record's timestamp, so the timestamp acts as the key.
     * The previous contents are copied into oldRec when one is given, then the record is
     * overwritten.
     */
    public void update(BHistoryRecord oldRec, BHistoryRecord newRec)
            throws IOException
    {
        synchronized(table.getTableLock())
        {
            BAbsTime t = newRec.getTimestamp();
            RecordSpec rs = findRecord(t, EQUAL);
            if (rs == null)
                throw new IOException("Record not found with timestamp " + t + '.');
            if (oldRec != null)
                rs.getRecord(oldRec);
            rs.setRecord(newRec);
        }
    }

    /**
     * Return the portion of records stored in the table which fall within the inclusive range
     * indicated by the timestamps.  A null timestamp means unbounded.
     */
    public Cursor query(BAbsTime start,
                        BAbsTime end)
            throws IOException, HistoryException
    {
        synchronized(table.getTableLock())
        {
            // get record to include outside query range bounds
            BHistoryRecord rec = table.getConfig().makeRecord();

            // chase the empty case
            if (table.getRecordCount() == 0)
                return new EmptyHistoryCursor(table.getConfig(), rec, null);

            // get bounding records
            BHistoryRecord bRecStart = null, bRecEnd = null;
            RecordSpec startAt, endAt;
            BasicContext ctx = null;

            // compute start record iterator
            if (start != null && !start.isNull())
            {
                // Null when every record is older than start.
                startAt = findRecord(start, EQUAL_OR_AFTER);
                try
                {
                    // Nearest record strictly before start, searched at start minus 1 ms with
                    // EQUAL_OR_BEFORE. Failures are only traced, so the query itself still
                    // proceeds.
                    RecordSpec bStart = findRecord(start.subtract(ONE_MILLI), EQUAL_OR_BEFORE);
                    if (bStart != null) bRecStart = bStart.getRecord((BHistoryRecord)rec.newCopy());
                }
                catch(Exception ex)
                {
                    if (BHistoryService.logger.isTraceOn())
                        BHistoryService.logger.trace("Error computing record prior to requested query for history '" + table.getConfig().getId() +
                                                     "' with query start time " + start + ". Skipping prior record computation.", ex);
                }
            }
            else startAt = new RecordSpec(this, firstPage.index, firstPage.getFirstIndex());

            // compute end record iterator
            if (end != null && !end.isNull())
            {
                // Null when every record is newer than end. E.g. records at 10:00 and 10:10 with a
                // 10:05 to 10:06 query give startAt 10:10 and endAt 10:00, an empty range caught
                // below.
                endAt = findRecord(end, EQUAL_OR_BEFORE);
                try
                {
                    // Likewise the nearest record strictly after end, found at end plus 1 ms with
                    // EQUAL_OR_AFTER.
                    RecordSpec bEnd = findRecord(end.add(ONE_MILLI), EQUAL_OR_AFTER);
                    if (bEnd != null) bRecEnd = bEnd.getRecord((BHistoryRecord)rec.newCopy());
                }
                catch(Exception ex)
                {
                    if (BHistoryService.logger.isTraceOn())
                        BHistoryService.logger.trace("Error computing record after requested query for history '" + table.getConfig().getId() +
                                                     "' with query end time " + end + ". Skipping post record computation.", ex);
                }
            }
            else endAt = new RecordSpec(this, lastPage.index, lastPage.getLastIndex());

            // compute query context for bounding records
            if (bRecStart != null || bRecEnd != null)
            {
                // Boundary records reach the cursor as facets of this context; if building it
                // fails, ctx stays null.
                try { ctx = new BasicContext(null, HistoryCursor.makeBoundaryRecordFacets(bRecStart, bRecEnd)); }
                catch(Exception ex)
                {
                    if (BHistoryService.logger.isTraceOn())
                        BHistoryService.logger.trace("Error creating context for query cursor for history '" + table.getConfig().getId() +
                                                     "' with query start time " + start + " and end time " + end + '.', ex);
                }
            }

            // no records found
            if (startAt == null && endAt == null)
                return new EmptyHistoryCursor(table.getConfig(), rec, ctx);

            // empty range
            if (startAt != null && endAt != null && startAt.getTimestamp().isAfter(endAt.getTimestamp()))
                return new EmptyHistoryCursor(table.getConfig(), rec, ctx);

            // create cursor
            return new PageHistoryCursor(table.getConfig(), rec, startAt, endAt, ctx);
        }
    }

    /**
     * Same bounds and boundary-record lookup as query, but the descending cursor receives endAt
     * before startAt, and the boundary facets come in swapped order.
     */
    public Cursor queryDesc(BAbsTime start,
                            BAbsTime end)
            throws IOException, HistoryException
    {
        synchronized(table.getTableLock())
        {
            // get record to include outside query range bounds
            BHistoryRecord rec = table.getConfig().makeRecord();

            // chase the empty case
            if (table.getRecordCount() == 0)
                return new EmptyHistoryCursor(table.getConfig(), rec, null);

            // get bounding records
            BHistoryRecord bRecStart = null, bRecEnd = null;
            RecordSpec startAt, endAt;
            BasicContext ctx = null;

            // compute start record iterator
            if (start != null && !start.isNull())
            {
                startAt = findRecord(start, EQUAL_OR_AFTER);
                try
                {
                    RecordSpec bEnd = findRecord(start.subtract(ONE_MILLI), EQUAL_OR_BEFORE);
                    if (bEnd != null) bRecStart = bEnd.getRecord((BHistoryRecord)rec.newCopy());
                }
                catch(Exception ex)
                {
                    if (BHistoryService.logger.isTraceOn())
                        BHistoryService.logger.trace("Error computing record prior to requested queryDesc for history '" + table.getConfig().getId() +
                                                     "' with query start time " + start + ". Skipping prior record computation.", ex);
                }
            }
            else startAt = new RecordSpec(this, firstPage.index, firstPage.getFirstIndex());

            // compute end record iterator
            if (end != null && !end.isNull())
            {
                endAt = findRecord(end, EQUAL_OR_BEFORE);
                try
                {
                    RecordSpec bStart = findRecord(end.add(ONE_MILLI), EQUAL_OR_AFTER);
                    if (bStart != null) bRecEnd = bStart.getRecord((BHistoryRecord)rec.newCopy());
                }
                catch(Exception ex)
                {
                    if (BHistoryService.logger.isTraceOn())
                        BHistoryService.logger.trace("Error computing record after requested queryDesc for history '" + table.getConfig().getId() +
                                                     "' with query end time " + end + ". Skipping post record computation.", ex);
                }
            }
            else endAt = new RecordSpec(this, lastPage.index, lastPage.getLastIndex());

            // compute query context for bounding records
            if (bRecStart != null || bRecEnd != null)
            {
                // Arguments are swapped relative to query, so the record after end comes first.
                try { ctx = new BasicContext(null, HistoryCursor.makeBoundaryRecordFacets(bRecEnd, bRecStart)); }
                catch(Exception ex)
                {
                    if (BHistoryService.logger.isTraceOn())
                        BHistoryService.logger.trace("Error creating context for queryDesc cursor for history '" + table.getConfig().getId() +
                                                     "' with query start time " + start + " and end time " + end + '.', ex);
                }
            }

            // no records found
            if (startAt == null && endAt == null)
                return new EmptyHistoryCursor(table.getConfig(), rec, ctx);

            // empty range
            if (startAt != null && endAt != null && startAt.getTimestamp().isAfter(endAt.getTimestamp()))
                return new EmptyHistoryCursor(table.getConfig(), rec, ctx);

            // create cursor
            return new PageHistoryDescendingCursor(table.getConfig(), rec, endAt, startAt, ctx);
        }
    }

    /**
     * Return the record matching the given time according to the mode, or null if not found.
     */
    public RecordSpec findRecord(BAbsTime t, int mode)
            throws IOException
    {
        // Binary search over logical record numbers 0..recs-1, which relies on timestamps rising
        // with record number. a and b hold the specs at lo and hi and f the midpoint; a and b are
        // re-resolved only when their bound moved.
        synchronized(table.getTableLock())
        {
            RecordSpec f = null, a = null, b = null;
            boolean reloadA = true, reloadB = true;

            // empty cursors
            int recs = getRecordCount();
            if (recs == 0)
                return null;

            // a special case
            int start  = 0;
            int finish = recs - 1;
            int lo = start, hi = finish;
            // With a single record there is no lo/hi pair, so it is compared directly.
            if (recs == 1)
            {
                a = getRecordSpec(a, lo);
                int diff = t.compareTo(a.getTimestamp());
                if (diff == 0) return a;
                else if (diff < 0) return (mode == EQUAL_OR_AFTER) ? a : null;
                else return (mode == EQUAL_OR_BEFORE) ? a : null;
            }

            // E.g. timestamps 10, 20, 30 and t=25 in EQUAL_OR_AFTER: mid 1 (20) moves lo to 1,
            // then lo==hi-1, 25 is not past 30, so b (30) is returned.
            for(;;)
            {
                // check bounds
                if (reloadA)
                {
                    reloadA = false;
                    a = getRecordSpec(a, lo);
                    if (t.equals(a.getTimestamp())) return a;
                }
                if (reloadB)
                {
                    reloadB = false;
                    b = getRecordSpec(b, hi);
                    if (t.equals(b.getTimestamp())) return b;
                }

                // if lo~hi difference is insufficent for another midpoint, handle insertion
                if (lo == hi - 1)
                {
                    // edge conditions
                    if (lo == start)
                    {
                        // A time before the oldest record only has an answer in EQUAL_OR_AFTER,
                        // which is the oldest record.
                        a = getRecordSpec(a, lo);
                        if (t.compareTo(a.getTimestamp()) < 0)
                            return (mode == EQUAL_OR_AFTER) ? a : null;
                    }
                    if (hi == finish)
                    {
                        // A time after the newest record only has an answer in EQUAL_OR_BEFORE,
                        // which is the newest record.
                        b = getRecordSpec(b, hi);
                        if (t.compareTo(b.getTimestamp()) > 0)
                            return (mode == EQUAL_OR_BEFORE) ? b : null;
                    }

                    // insertion point
                    if (mode == EQUAL_OR_AFTER) return b;
                    else if (mode == EQUAL_OR_BEFORE) return a;
                    else return null;
                }

                // find midpoint
                int mid = (hi+lo)/2;
                f = getRecordSpec(f, mid);
                int diff = t.compareTo(f.getTimestamp());
                if (diff < 0)
                {
                    hi = mid;
                    // The midpoint is copied into the bound rather than assigned, so f stays a
                    // separate object that can be reused on the next pass.
                    b.copyFrom(f);
                    reloadB = true;
                }
                else if (diff > 0)
                {
                    lo = mid;
                    a.copyFrom(f);
                    reloadA = true;
                }
                else
                {
                    // done!
                    return f;
                }
            }
        }
    }

    /**
     * Slot within the first page where the oldest record sits.
     */
    public int getFirstRecordIndex()
    {
        synchronized(table.getTableLock())
        {
            return firstPage.getFirstIndex();
        }
    }

    public int getLastRecordIndex()
    {
        synchronized(table.getTableLock())
        {
            return ((header.getPageCount() * header.getRecordsPerPage()) + lastPage.getLastIndex());
        }
    }

    /**
     * Maps logical record number recIndex (0 = oldest) to a page and slot, reusing start when
     * given. Records on the first page begin at its first index. Every later page is taken to
     * start at slot 0 and hold recsPerPage records, counting forward around the ring modulo
     * getMaxPages.
     */
    public RecordSpec getRecordSpec(RecordSpec start, int recIndex)
            throws IOException
    {
        synchronized(table.getTableLock())
        {
            // create a spec if none was given
            if (start == null) start = new RecordSpec(this);

            // relative page
            int pIndex = 0;
            int pOffset = 0;

            // determine forward slice space
            int s = firstPage.getRecordCount();
            if (recIndex < s)
            {
                pIndex  = firstPage.index;
                pOffset = firstPage.getFirstIndex() + recIndex;
            }
            else
            {
                // compute page offsets
                int recsPerPage = header.getRecordsPerPage();
                // E.g. 3 records left on first page 4, 10 per page, 6 max pages: recIndex 15 gives
                // (15-3)/10+1 = 2 pages on, page (4+2)%6 = 0, slot 12-10 = 2.
                int pages = (recIndex - s) / recsPerPage;
                pages++;

                pIndex = (firstPage.index + pages) % header.getMaxPages();
                pOffset = (recIndex - s) - ((pages -1) * recsPerPage);
            }

            start.set(pIndex, pOffset);
            return start;
        }
    }

    /**
     * Treats recordIndex as an absolute position in file page order, not a logical number from the
     * oldest record: with 10 per page, 23 reads slot 3 of page 2.
     */
    public BAbsTime getTimestamp(int recordIndex)
            throws IOException
    {
        synchronized(table.getTableLock())
        {
            int recsPerPage = header.getRecordsPerPage();
            int pageNum = recordIndex / recsPerPage;
            Page page = getPage(pageNum);
            return page.readTimestamp(recordIndex - (pageNum * recsPerPage));
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Page Access
    //////////////////////////////////////////////////////////////////////////

    int nextPage(int pageIndex)
    {
        // Ring successor of a page, or -1 when it is the last live page.
        synchronized(table.getTableLock())
        {
            if (pageIndex == header.getLastPage())
                return -1;
            return header.next(pageIndex);
        }
    }

    int previousPage(int pageIndex)
    {
        // Ring predecessor of a page, or -1 when it is the first live page.
        synchronized(table.getTableLock())
        {
            if (pageIndex == header.getFirstPage())
                return -1;
            return header.previous(pageIndex);
        }
    }

    Page getPage(int pageIndex)
            throws IOException
    {
        // Serves the first, last or recent page from memory. Any other page is read from disk and
        // takes the recent slot, and the old occupant is written back first if dirty.
        synchronized(table.getTableLock())
        {
            // check bounds
            if (pageIndex == -1) return null;
            if (pageIndex == firstPage.index) return firstPage;
            if (pageIndex == lastPage.index) return lastPage;

            // check last access
            if (recent != null && pageIndex == recent.index)
                return recent;

            // need to replace last access
            Page rec = readPage(pageIndex);
            writePage(recent);
            recent = rec;
            return recent;
        }
    }

    int firstPage()
    {
        return firstPage.index;
    }

    int lastPage()
    {
        return lastPage.index;
    }

    int pageCount()
    {
        return header.getPageCount();
    }

    //////////////////////////////////////////////////////////////////////////
    // I/O
    //////////////////////////////////////////////////////////////////////////

    private final Header readHeader(Header h)
            throws IOException
    {
        // Reuses h when given; the header is always read from file offset 0.
        if (h == null) h = new Header();
        table.seek(0L);
        h.read(table.in());
        return h;
    }

    private final Page readPage(int index)
            throws IOException
    {
        // read page
        int pSize = header.getPageSize();
        // Page i sits at 64 + pageSize*i; the long cast keeps large offsets from overflowing int.
        table.seek(64L + ((long)pSize * index));
        Page p = new Page(index, pSize, recordSize);
        p.read(table.in());
        return p;
    }

    private final void nextFirst()
            throws IOException
    {
        // Reuses an in-memory page when the new first is already cached as last or recent, so the
        // page is not held as two separate copies. recent is cleared because firstPage now holds
        // that object.
        int next = header.getNextFirstPage();
        header.setFirstPage(next);
        if (next == lastPage.index)
            firstPage = lastPage;
        else if (recent != null && next == recent.index)
        {
            firstPage = recent;
            recent = null;
        }
        else firstPage = readPage(next);
    }

    private final void nextLast()
            throws IOException
    {
        // write previous last
        writePage(lastPage);

        // determine next last
        int pSize = header.getPageSize();
        // Next ring slot for the newest page. When it equals the first page the ring is full, so
        // the oldest page is released first and its slot is overwritten with an empty page.
        int next = header.getNextLastPage();
        if (next == header.getFirstPage())
        {
            // advance first page
            nextFirst();
            writeHeader();

            // rewrite first page
            lastPage = new Page(next, pSize, header.getRecordSize());
            writePage(lastPage);
            header.setLastPage(next);
            writeHeader();
        }
        else
        {
            // A cached recent copy of the reused slot would be stale once the empty page replaces
            // it.
            if (recent != null && next == recent.index) recent = null;
            lastPage = new Page(next, pSize, header.getRecordSize());
            writePage(lastPage);
            header.setLastPage(next);
            // A page count of 0 means nothing has been written yet, so this page becomes both
            // first and last at index 0.
            if (header.getPageCount() == 0)
            {
                firstPage = lastPage;
                header.setFirstPage(0);
            }
            // Claiming the slot just past the end grows the file by one page; reused slots keep
            // the count.
            if (next == header.getPageCount())
                header.incrementPageCount();
            writeHeader();
        }
    }

    /**
     * Skipped when the header is unchanged; returns whether anything was written.
     */
    private final boolean writeHeader() throws IOException
    {
        if (!header.isDirty())
            return false;
        table.seek(0L);
        header.write(table.out());
        return true;
    }

    /**
     * Null pages, such as an empty recent slot, and clean pages are skipped.
     */
    private final boolean writePage(Page p) throws IOException
    {
        if (p == null || !p.isDirty())
            return false;
        table.seek(64L + ((long)header.getPageSize() * p.index));
        p.write(table.out());
        return true;
    }


    //////////////////////////////////////////////////////////////////////////
    // Diagnostics
    //////////////////////////////////////////////////////////////////////////

    public void dump(PrintWriter writer) throws IOException
    {
        // Prints the header and, for each page in file order, its role markers and whether it lies
        // outside the live first..last span. It also prints the page's record count and its first
        // and last records. Reading pages through getPage can replace the recent page cache.
        writer.println("\n\n=== " + table.getConfig().getId() + " ===");
        synchronized(table.getTableLock())
        {
            int first = header.getFirstPage();
            int last  = header.getLastPage();
            int pCount = header.getPageCount();
            BHistoryRecord rec = table.getConfig().makeRecord();

            // header
            writer.println("---------- Header ----------");
            header.dump(writer);
            writer.println("----------------------------");

            // pages
            for(int i=0; i<pCount; ++i)
            {
                writer.print(i);
                writer.print(": ");

                // get page
                Page p = getPage(i);

                // keys
                boolean keyed = false;
                if (i == first)
                {
                    keyed = true;
                    writer.print("[first]");
                }
                if (i == last)
                {
                    keyed = true;
                    writer.print("[last]");
                }
                if (recent != null && i == recent.index)
                {
                    keyed = true;
                    writer.print("[recent]");
                }
                if (keyed) writer.print(" ");

                // marked unused?
                if (first < last)
                {
                    // Without wrap, pages outside first..last are unused; with wrap, the unused
                    // pages lie strictly between last and first.
                    if (i < first || i > last)
                        writer.print("[unused] ");
                }
                else if (i > last && i < first)
                {
                    writer.print("[unused] ");
                }

                // summarize page
                writer.print(p.getRecordCount());
                writer.print(" records");

                // boundaries
                if (p.getRecordCount() != 0)
                {
                    writer.print(' ');
                    p.read(p.getFirstIndex(), rec);
                    writer.print(p.getFirstIndex() + ": " + rec);
                    writer.print(" - ");
                    p.read(p.getLastIndex(), rec);
                    writer.print(p.getLastIndex() + ": " + rec);
                }

                // newline
                writer.println();
            }
            writer.flush();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Construction
    //////////////////////////////////////////////////////////////////////////

    private final void resetState()
    {
        recordCount = -1;
    }

    /**
     * Used with open: page size, capacity and layout come from the file header.
     */
    public PageManager(BFileHistoryTable table, int recordSize)
    {
        resetState();
        this.table      = table;
        this.recordSize = recordSize;
    }

    /**
     * Used with create: builds a new header from the page size, record size and record limit.
     */
    public PageManager(BFileHistoryTable table, int pageSize, int recordSize, int maxRecords)
    {
        resetState();
        this.table      = table;
        this.recordSize = recordSize;
        this.capacity   = maxRecords;
        this.header     = new Header(pageSize, recordSize, maxRecords);
    }
}
