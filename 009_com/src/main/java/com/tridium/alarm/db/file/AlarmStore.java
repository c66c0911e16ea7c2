/*
 * Keeps alarm records in one random-access file split into fixed-size pages grouped into blocks;
 * each record is serialized, followed by its UUID, and spread over a chain of pages linked by
 * next-page numbers. Opening the store either writes a fresh header or scans every page to rebuild
 * in-memory indices by UUID, timestamp, source, open state and ack-pending state, marking used
 * pages in the free-page map as it goes. Appends and updates write to newly taken pages, then free
 * the old chain. Removals unlink index entries, free pages and adjust per-alarm-class counters on
 * the alarm service. Reads go through a block cache, and cursors walk index links and reread each
 * record under the store's lock; open() must run first because it creates the indices, header and
 * write buffer.
 */
package com.tridium.alarm.db.file;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.HashMap;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.io.ByteBuffer;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

/**
 *  A time-ordered, paged file of alarm data.
 */
public class AlarmStore
{
  public AlarmStoreHeader getHeader() { return header; }

  /**
   * Only stores the limit; records above it are removed at the next new-record append, which calls
   * trimToCapacity, or by an explicit trimToCapacity call.
   */
  public void setCapacity(int capacity)
  {
    this.capacity = capacity;
  }

  public synchronized void open()
    throws IOException
  {
    // Every open builds all indices and the cache from scratch, so nothing from an earlier open,
    // such as before clearAllRecords, carries over.
    byUuid         = new HashMap();
    timestampIndex = new TimestampIndex(0.5, MAX_SIZE);
    sourceIndex    = new AlarmSourceIndex(0.5, MAX_SIZE_PER_SOURCE);
    openIndex      = new OpenIndex();
    ackPendingIndex = new AckPendingIndex();
    blockCache     = new BlockCache(this, BLOCK_CACHE_SIZE);

    // Mode "rw" creates the file if it is missing, so a new file has length zero and takes the
    // create branch.
    io         = new RandomAccessFile(alarmFile, "rw");
    try
    {
      if (io.length() == 0)
        create();
      else
        init();
    }
    catch(IOException e)
    {
      // On failure the file is closed and io set to null, so close() and cursors see the store as
      // closed; the exception is rethrown unchanged.
      io.close();
      io = null;
      throw e;
    }
    catch(RuntimeException e)
    {
      io.close();
      io = null;
      throw e;
    }

    // append serializes each whole record into this buffer before splitting it over pages.
    writeBuf = new ByteBuffer(header.getPageSize());
  }

  private final void create()
    throws IOException
  {
    // A fresh record supplies the serial version id kept in the header, which init compares
    // against to reject files written with another record format.
    BAlarmRecord rec = new BAlarmRecord();
    header = new AlarmStoreHeader(rec.getSerialVersionId());
    io.seek(0);
    header.write(io);
    // No data pages exist yet, so the first append has to grow the file by one block.
    freeMap = new FreePageMap();
    BAlarmDatabase.log.message("Created");
  }

  private final void init()
    throws IOException
  {
    BAlarmDatabase.log.message("Loading...");
    header = new AlarmStoreHeader();
    io.seek(0);
    header.read(io);
    BAlarmRecord sample = new BAlarmRecord();
    int verify = sample.getSerialVersionId();
    if (header.getRecordVersion() != verify)
      throw new IOException("Incompatible record versions.  (expected=" + verify + ", actual=" + header.getRecordVersion() + ')');
    freeMap = new FreePageMap();
    // Page count from file length: e.g. data offset 64, page size 512 and length 4160 give
    // (4160-64)/512 = 8 pages; integer division drops a partial trailing page.
    int pages = (int)((io.length() - header.getDataOffset()) / header.getPageSize());
    BAlarmRecord rec = new BAlarmRecord();
    BAlarmRecord existing = new BAlarmRecord();
    long t1 = Clock.ticks();
    int invalid = 0;
    for(int i=0; i<pages; ++i)
    {
      Page p = readPage(i);
      // only the first page of a record starts a record
      if (p.getPageOfRecord() != 0)
        continue;
      // Passing freeMap marks every page of a readable record as in use; rec is reused across
      // iterations, and after a null result the next call allocates a fresh record.
      rec = readRecord(i, rec, freeMap);
      if (rec == null)
      {
        // Up to 19 unreadable records are skipped; the twentieth aborts loading, and open() then
        // closes the file.
        if (++invalid == 20)
        {
          throw new IOException("Alarm database is invalid.  Too many invalid records read during init.");
        }
        continue;
      }
      // Two copies with the same UUID can both be on disk; the one with the later last-update time
      // is the one kept in the indices.
      IndexEntry e = (IndexEntry)byUuid.get(rec.getUuid());
      if (e != null)
      {
        existing = readRecord(e.pageIndex, existing, null);
        // If the copy already indexed is newer, this one is skipped and stays out of the indices.
        if (existing.getLastUpdate().isAfter(rec.getLastUpdate()))
          continue;

        // Otherwise the older copy is removed, freeing its page chain and decrementing its class
        // counters, before the newer one is indexed below.
        remove(e, existing);
      }

      addToIndices(rec, i);

      // Counters change only when the returned class has the record's own alarm-class name;
      // otherwise no class is counted for this record.
      BAlarmClass alarmClass = alarmService.lookupAlarmClass(rec.getAlarmClass());
      if(alarmClass.getName().equals(rec.getAlarmClass()))
      {
        alarmClass.setTotalAlarmCount(alarmClass.getTotalAlarmCount() + 1);

        if(!rec.isAcknowledged()) {alarmClass.setUnackedAlarmCount(alarmClass.getUnackedAlarmCount() + 1);}
        if(rec.isOpen())          {alarmClass.setOpenAlarmCount(alarmClass.getOpenAlarmCount() + 1);}
        if(!rec.isNormal())       {alarmClass.setInAlarmCount(alarmClass.getInAlarmCount() + 1);}
      }
    }

    long t2 = Clock.ticks();
    BAlarmDatabase.log.message("Loaded [" + (t2-t1) + "ms, " + getRecordCount() + " alarms, " + pages + " pages]");
  }

  public synchronized void close()
  {
    // A second call finds io null and does nothing; exceptions from closing are ignored.
    if (io != null)
    {
      try { io.close(); }
      catch(Exception e) {}
      io = null;
    }
  }

  /**
   * A UUID not yet indexed adds a record and then trims the oldest ones beyond capacity; a known
   * UUID goes to update, which replaces the stored copy without trimming.
   */
  public synchronized void append(BAlarmRecord rec)
    throws IOException
  {
    BUuid uuid = rec.getUuid();
    if (!byUuid.containsKey(uuid))
    {
      append(rec, false);
      trimToCapacity();
    }
    else
    {
      update(rec);
    }
  }

  /**
   * With overwrite false a new index entry is added; with overwrite true an entry for the UUID
   * must already be in byUuid, since its old root page is read for the old source and its flags
   * drive the counter changes.
   */
  private final synchronized void append(BAlarmRecord rec, boolean overwrite)
    throws IOException
  {
    writeBuf.reset();
    rec.write(writeBuf);
    rec.getUuid().encode(writeBuf);
    byte[] buf = writeBuf.getBytes();
    int len = writeBuf.getLength();
    int nextWritePos = 0;

    // Each page keeps 12 bytes apart from record data; e.g. page size 512 and a 1200-byte record
    // give 500 bytes per page, 1200/500 = 2 remainder 200, so 3 pages.
    int recSize = header.getPageSize() - 12;
    int reqPages = len / recSize;
    if ((len % recSize) != 0) reqPages++;

    // ids is the shared recPages array and may be longer than reqPages, so only its first reqPages
    // entries are used.
    int[] ids = takePages(reqPages);

    if (!overwrite)
    {
      // add new index entry
      BAlarmClass alarmClass = alarmService.lookupAlarmClass(rec.getAlarmClass());
      if(alarmClass.getName().equals(rec.getAlarmClass()))
      {
        alarmClass.setTotalAlarmCount(alarmClass.getTotalAlarmCount() + 1);

        if(!rec.isAcknowledged()) {alarmClass.setUnackedAlarmCount(alarmClass.getUnackedAlarmCount() + 1);}
        if(rec.isOpen())          {alarmClass.setOpenAlarmCount(alarmClass.getOpenAlarmCount() + 1);}
        if(!rec.isNormal())       {alarmClass.setInAlarmCount(alarmClass.getInAlarmCount() + 1);}
      }
      addToIndices(rec, ids[0]);
    }
    else
    {
      // update an existing index entry
      IndexEntry ie = (IndexEntry)byUuid.get(rec.getUuid());
      BAlarmClass alarmClass = alarmService.lookupAlarmClass(rec.getAlarmClass());
      // The old record is read here, before update frees its pages, to get the source it was
      // indexed under.
      BAlarmRecord old = readRecord(ie.pageIndex, null);
      if(alarmClass.getName().equals(rec.getAlarmClass()))
      {
        if(!ie.isAcked() && rec.isAcknowledged())      {alarmClass.setUnackedAlarmCount(alarmClass.getUnackedAlarmCount() - 1);}
        else if(ie.isAcked() && !rec.isAcknowledged()) {alarmClass.setUnackedAlarmCount(alarmClass.getUnackedAlarmCount() + 1);}

        if(!ie.isOpen() && rec.isOpen())  {alarmClass.setOpenAlarmCount(alarmClass.getOpenAlarmCount() + 1);}
        if(ie.isOpen() && !rec.isOpen())  {alarmClass.setOpenAlarmCount(alarmClass.getOpenAlarmCount() - 1);}

        if(ie.isNormal() && !rec.isNormal())  {alarmClass.setInAlarmCount(alarmClass.getInAlarmCount() + 1);}
        if(!ie.isNormal() && rec.isNormal())  {alarmClass.setInAlarmCount(alarmClass.getInAlarmCount() - 1);}
      }

      // The replacing entry points at ids[0], the first page of the new chain.
      updateIndices(rec, old, ids[0]);
    }


    for (int i=0; i<reqPages; ++i)
    {
      int thisPage = ids[i];
      // The last page of the chain gets -1 as its next link, the end marker freePageRun stops at.
      int nextPage = (i == (reqPages-1)) ? -1 : ids[i+1];
      Page p = readPage(thisPage);
      // Each page takes at most recSize bytes; in the 1200-byte example the writes are 500, 500
      // and 200 bytes.
      int writeLen = Math.min(len-nextWritePos, recSize);
      p.write(i, reqPages, nextPage, buf, nextWritePos, writeLen);
      nextWritePos += writeLen;
    }

    if (nextWritePos != len)
      throw new IOException("Write error: " + nextWritePos + " of " + len + " bytes written.");
  }

  /**
   * The new copy goes to fresh pages before the old chain at oldRootPage is freed, so the old
   * record is still readable while append reads it. An unknown UUID is just appended, without
   * trimming.
   */
  public synchronized void update(BAlarmRecord rec)
    throws IOException
  {
    IndexEntry entry = (IndexEntry)byUuid.get(rec.getUuid());
    int oldRootPage = -1;
    if (entry != null)
    {
      oldRootPage = entry.pageIndex;
    }

    boolean overwrite = false;
    if (entry != null)
      overwrite = true;
    append(rec, overwrite);

    if (oldRootPage != -1)
      freePageRun(oldRootPage);
  }

  /**
   * With a null entry the record is found through reuse's UUID, so reuse must then already hold
   * it. The stored record is read into reuse to get its source and alarm class before every index
   * drops the entry and its pages are freed.
   */
  private final synchronized void remove(IndexEntry entry, BAlarmRecord reuse)
    throws IOException
  {
    if (entry == null && reuse == null) return;

    if (entry == null)
      entry = (IndexEntry)byUuid.get(reuse.getUuid());

    if (entry == null)
      return;

    // This read must come before freePageRun, which clears the pages.
    BAlarmRecord rec = readRecord(entry.pageIndex, reuse, null);
    byUuid.remove(rec.getUuid());
    timestampIndex.remove(entry);
    sourceIndex.remove(rec.getSource(), entry);

    if (entry.isOpen()) openIndex.remove(entry);
    if (entry.isAckPending()) ackPendingIndex.remove(entry);

    freePageRun(entry.pageIndex);
    BAlarmClass alarmClass = alarmService.lookupAlarmClass(rec.getAlarmClass());
    if(alarmClass.getName().equals(rec.getAlarmClass()))
    {
      alarmClass.setTotalAlarmCount(alarmClass.getTotalAlarmCount() - 1);

      if(!rec.isAcknowledged()) {alarmClass.setUnackedAlarmCount(alarmClass.getUnackedAlarmCount() - 1);}
      if(rec.isOpen())          {alarmClass.setOpenAlarmCount(alarmClass.getOpenAlarmCount() - 1);}
      if(!rec.isNormal())       {alarmClass.setInAlarmCount(alarmClass.getInAlarmCount() - 1);}
    }

    // A cursor parked on this entry then gets null from nextEntry and ends instead of following
    // stale links.
    entry.nextTimestamp = null;
    entry.prevTimestamp = null;
    entry.nextSource = null;
    entry.prevSource = null;
    entry = null;
    rec = null;
  }

  /**
   * The entry's acked, normal and ack-pending flags are copied from the record; append compares
   * them with the next version to adjust counters.
   */
  private final synchronized void addToIndices(BAlarmRecord rec, int recIndex)
  {
    IndexEntry ie = new IndexEntry(rec, recIndex);
    byUuid.put(rec.getUuid(), ie);
    timestampIndex.add(ie);
    sourceIndex.add(rec.getSource(), ie);
    if (rec.isOpen()) openIndex.add(ie);
    if (rec.isAckPending()) ackPendingIndex.add(ie);
    ie.setAcked(rec.isAcknowledged());
    ie.setNormal(rec.isNormal());
    ie.setAckPending(rec.isAckPending());
  }

  /**
   * The old entry is removed using the old record's source, since the source index is keyed by it,
   * and the new version is then indexed at recIndex; with no existing entry it is only added.
   */
  private final synchronized void updateIndices(BAlarmRecord rec, BAlarmRecord oldRec, int recIndex)
  {
    IndexEntry entry = (IndexEntry)byUuid.get(rec.getUuid());
    if (entry != null)
    {
      byUuid.remove(rec.getUuid());
      timestampIndex.remove(entry);
      sourceIndex.remove(oldRec.getSource(), entry);
      if (entry.isOpen()) openIndex.remove(entry);
      if (entry.isAckPending()) ackPendingIndex.remove(entry);
    }
    addToIndices(rec, recIndex);
  }

  public synchronized void flush()
    throws IOException
  {
    blockCache.flush();
  }

  public synchronized int getRecordCount()
  {
    // The timestamp index holds one entry per indexed record, so its size is the record count.
    return timestampIndex.getSize();
  }

  public synchronized BAlarmRecord getRecord(BUuid recUuid)
    throws IOException
  {
    // Unknown UUIDs give null; readRecord can also give null when the stored bytes fail to decode
    // or their UUID does not match.
    IndexEntry ie = (IndexEntry)byUuid.get(recUuid);
    if (ie != null)
      return readRecord(ie.pageIndex, null);
    return null;
  }

  public synchronized Cursor scan()
  {
    // Cursors are made under the lock but read later; each step relocks the store and rechecks the
    // record.
    return new TimestampCursor(this, timestampIndex.getFirstEntry(), null);
  }

  public synchronized Cursor timeQuery(BAbsTime start, BAbsTime end)
  {
    IndexEntry first = null;
    // A null or null-valued start begins at the oldest entry; end goes to the cursor, which stops
    // at the first record after it.
    if ((start == null) || start.isNull())
      first = timestampIndex.getFirstEntry();
    else
    {
      first = timestampIndex.find(start);
      if (first != null)
        first = first.nextTimestamp[0]; // only return greater than the requested start time
    }
    return new TimestampCursor(this, first, end);
  }

  public synchronized Cursor getAlarmsForSource(BOrdList path)
    throws IOException
  {
    // The cursor follows nextSource links from the head entry of this path's list.
    IndexEntry first = sourceIndex.getListForSource(path);
    return new SourceCursor(this, first, null);
  }

  public synchronized Cursor getOpenAlarms()
    throws IOException
  {
    IndexEntry first = openIndex.getFirstEntry();
    return new OpenCursor(this, first, null);
  }

  public synchronized Cursor getAckPendingAlarms()
    throws IOException
  {
    IndexEntry first = ackPendingIndex.getFirstEntry();
    return new AckPendingCursor(this, first, null);
  }

  public void analyze(PrintStream out)
  {
    DecimalFormat format1 = new DecimalFormat("###,###,###,###");
    DecimalFormat format2 = new DecimalFormat("###,###,###.##");
    DecimalFormat format3 = new DecimalFormat("###,###,###");
    out.println("db file     : " + alarmFile.getAbsolutePath());
    out.println("file size   : " + format1.format(alarmFile.length()));
    out.println("capacity    : " + capacity);
    out.println("record count: " + timestampIndex.getSize());
    out.println("free map    : " + format3.format(freeMap.getSizeInBytes()) + " bytes");
    timestampIndex.analyze("timestamp index", out);
    out.println();
    // E.g. 100,000 records give 2,100,000 bytes, which divided by 1024 twice prints as 2 MB.
    int bytes = timestampIndex.getSize() * 21; // rough per-entry estimate
    out.println("non-list entry ram: " + format2.format((((double)bytes)/1024.0/1024.0)) + " MB");
  }

  /**
   * One array is reused across calls and replaced only when count exceeds its length. Each page is
   * marked used as soon as it is chosen, so nextFreePage gives a different page for the next slot.
   */
  private final synchronized int[] takePages(int count)
    throws IOException
  {
    if (recPages == null || recPages.length < count)
      recPages = new int[count];

    for (int i=0; i<count; ++i)
    {
      recPages[i] = nextFreePage();
      freeMap.setFree(recPages[i], false);
    }
    return recPages;
  }

  private final synchronized void freePageRun(int startId)
    throws IOException
  {
    // Follows next-page links from startId, freeing and clearing each page; stops at the -1 link
    // or when readPage gives null.
    int i = startId;
    while (true)
    {
      Page p = readPage(i);
      if (p == null) return;
      freeMap.setFree(i, true);
      // The link must be read before clear() wipes the page.
      int nextId = p.getNextPage();
      p.clear();
      if (nextId == -1)
        break;
      i = nextId;
    }
  }

  /**
   * At most one block is added per call; if there is still no free page after growing, allocation
   * fails with an IOException.
   */
  private final synchronized int nextFreePage()
    throws IOException
  {
    if (freeMap.getFreePage() == -1)
      grow();

    int free = freeMap.getFreePage();
    if (free == -1)
      throw new IOException("Cannot allocate a new page.");

    return free;
  }

  public synchronized Page readPage(int id)
    throws IOException
  {
    // E.g. with 8 pages per block, page 19 lies in block 19/8 = 2 at position 19 - 16 = 3.
    int ppb = header.getPagesPerBlock();
    int blockId = id / ppb;
    int pageDex = id - (blockId * ppb);
    return getBlock(blockId).getPage(pageDex);
  }

  private final synchronized void grow()
    throws IOException
  {
    // The new block index comes from the data length; e.g. offset 64, block size 4096 and length
    // 8256 give (8256-64)/4096 = 2. The cleared block is written straight to the end of file, not
    // through the cache, and its pages become free.
    int blockSize = header.getPageSize() * header.getPagesPerBlock();
    int blockIndex = (int)((io.length() - header.getDataOffset()) / blockSize);
    Block b = new Block(this, blockIndex);
    b.clear();
    io.seek(io.length());
    b.write(io);
    freeMap.addFreePages(header.getPagesPerBlock());
  }

  synchronized Block getBlock(int index)
    throws IOException
  {
    // On a cache miss the block is read from disk and added to the cache, which was made at open
    // with BLOCK_CACHE_SIZE.
    Block b = blockCache.getBlock(index);
    if (b == null)
    {
      b = readBlock(index);
      blockCache.add(b);
    }
    return b;
  }

  synchronized Block readBlock(int index)
    throws IOException
  {
    Block blk = new Block(this, index);
    // Blocks lie back to back after the header, so block n starts at dataOffset + n * block size.
    long fileOffset = header.getDataOffset() + index * blk.getSize();
    io.seek(fileOffset);
    blk.read(io);
    return blk;
  }

  synchronized void writeBlock(Block b)
    throws IOException
  {
    // Blocks that were not modified are skipped, so only changed blocks cost a write.
    if (!b.isDirty()) return;

    int bIdx = b.getIndex();
    long fileOffset = header.getDataOffset() + bIdx * b.getSize();
    io.seek(fileOffset);
    b.write(io);
  }

  public BAlarmRecord readRecord(int id, BAlarmRecord reuse)
   throws IOException
  {
    // Takes the lock through the three-argument form.
    return readRecord(id, reuse, null);
  }

  /**
   * Decodes the record from the page chain at rootPage into reuse or a new record, then decodes
   * the trailing UUID written by append. Gives null if decoding throws or the two UUIDs differ. A
   * non-null map gets every page of the chain marked in use, which init relies on to rebuild the
   * free map.
   */
  public synchronized BAlarmRecord readRecord(int rootPage, BAlarmRecord reuse, FreePageMap map)
    throws IOException
  {
    if (reuse == null)
      reuse = new BAlarmRecord();

    // One PageReader is kept and re-pointed at each root page; the store lock stops two reads from
    // using it at once.
    if (reader == null)
      reader = new PageReader(this, rootPage);
    else
      reader.init(rootPage);

    try
    {
      reuse.read(reader);
    }
    catch(Exception e)
    {
      BAlarmDatabase.log.error("Unable to read record", e);
      return null;
    }

    BUuid decodedUuid = (BUuid)BUuid.DEFAULT.decode(reader);
    if (!reuse.getUuid().equals(decodedUuid))
      return null;

    if (map != null)
    {
      int numPages = reader.getPageCount();
      for (int i=0; i<numPages; ++i)
      {
         map.setFree(reader.getPageIndex(i), false);
      }
    }

    return reuse;
  }

  public synchronized void trimToCapacity()
    throws IOException
  {
    // Removes the entry first in the timestamp index until the count is at most capacity; e.g.
    // capacity 100 with 103 records removes three. A capacity of zero empties the store.
    if (timestampIndex.getSize() > capacity)
    {
      if (trimRec == null) trimRec = new BAlarmRecord();
      while(timestampIndex.getSize() > capacity)
      {
        remove(timestampIndex.getFirstEntry(), trimRec);
      }
    }
  }

  public synchronized void clearAllRecords(Context cx)
    throws IOException
  {
    // Closes the file, zeroes the four counters on every alarm-class child of the service, deletes
    // the file and reopens, which creates an empty file with a fresh header. If the delete fails,
    // the old file is reopened, init recounts the counters from its records, and the IOException
    // is thrown.
    close();
    
    // classForName with keepArray false turns the BAlarmClass array name into the BAlarmClass
    // class, cached in alarmClassType after the first call.
    BAlarmClass[] alarmClasses = (BAlarmClass[])alarmService.getChildren((alarmClassType != null) ? alarmClassType : (alarmClassType = classForName("[Ljavax.baja.alarm.BAlarmClass;", false)));
    for(int i = 0; i< alarmClasses.length; i++)
    {
      alarmClasses[i].setTotalAlarmCount     (0);
      alarmClasses[i].setUnackedAlarmCount   (0);
      alarmClasses[i].setOpenAlarmCount      (0);
      alarmClasses[i].setInAlarmCount        (0);
    }
    
    if (!alarmFile.delete())
    {
      open();
      throw new IOException("Cannot delete alarm history file: " + alarmFile.getAbsolutePath());
    }
    open();
  }

  public synchronized void clearOldRecords(BAbsTime olderThan, Context cx)
    throws IOException
  {
    // Treats the first timestamp entry as the oldest and stops at the first one not before
    // olderThan; an entry exactly at olderThan is kept.
    if( timestampIndex.getSize() == 0)
      return;
    BAlarmRecord trashRec = new BAlarmRecord();
    
    while( timestampIndex.getSize() > 0 )
    {
      IndexEntry entry = timestampIndex.getFirstEntry();

      if( entry.timestamp.isBefore( olderThan ) )
      {
        remove( entry, trashRec);
      }
      else
        return;
    }
  }

  public synchronized void clearRecord( BUuid recUuid, Context cx)
    throws IOException
  {
    // An empty store or an unknown UUID does nothing.
    if( byUuid.size() == 0)
      return;
    
    BAlarmRecord trashRec = new BAlarmRecord();

    IndexEntry entry = (IndexEntry)byUuid.get(recUuid);
    if( entry != null)
    {
      remove( entry, trashRec);
    }
  }

  /**
   * Load a class by name; when keepArray is false, an array
   * type name yields its component type.
   */
  static Class classForName(String name, boolean keepArray)
  {
    try
    {
      Class c = Class.forName(name);
      if (!keepArray)
        c = c.getComponentType();
      return c;
    }
    catch(ClassNotFoundException e)
    {
      // The checked exception becomes an Error, so callers need no exception handling.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Static Members
////////////////////////////////////////////////////////////////

  private static class TimestampCursor extends AlarmStoreCursor
  {
    public TimestampCursor(AlarmStore store, IndexEntry entry, BAbsTime endTime)
    {
      super(store, entry, endTime);
    }

    /**
     * Walks along the first element of each entry's nextTimestamp links; a null array, as remove
     * leaves behind, ends the walk.
     */
    public IndexEntry nextEntry(IndexEntry e)
    {
      if (e.nextTimestamp == null) return null;
      return e.nextTimestamp[0];
    }
  }

  private static class SourceCursor extends AlarmStoreCursor
  {
    public SourceCursor(AlarmStore store, IndexEntry entry, BAbsTime endTime)
    {
      super(store, entry, endTime);
    }

    public IndexEntry nextEntry(IndexEntry e)
    {
      // Same walk over nextSource links, so a removed entry ends it.
      if (e.nextSource == null) return null;
      return e.nextSource[0];
    }
  }

  private static class OpenCursor extends AlarmStoreCursor
  {
    public OpenCursor(AlarmStore store, IndexEntry entry, BAbsTime endTime)
    {
      super(store, entry, endTime);
    }

    public IndexEntry nextEntry(IndexEntry e)
    {
      // A null link ends the walk over open alarms.
      return e.nextOpen;
    }
  }
  
  private static class AckPendingCursor extends AlarmStoreCursor
  {
    public AckPendingCursor(AlarmStore store, IndexEntry entry, BAbsTime endTime)
    {
      super(store, entry, endTime);
    }

    public IndexEntry nextEntry(IndexEntry e)
    {
      // A null link ends the walk over ack-pending alarms.
      return e.nextAckPending;
    }
  }

////////////////////////////////////////////////////////////////
// Static Members
////////////////////////////////////////////////////////////////

  private static abstract class AlarmStoreCursor implements Cursor
  {
    /**
     * A null-valued end time counts as none. One record object is refilled by each next(), so
     * get() returns the same instance with new contents.
     */
    public AlarmStoreCursor(AlarmStore store, IndexEntry entry, BAbsTime endTime)
    {
      this.store = store;
      this.entry = entry;
      this.rec = new BAlarmRecord();
      this.endTime = endTime;
      if ((this.endTime!=null) && this.endTime.isNull())
        this.endTime = null;
    }

    protected abstract IndexEntry nextEntry(IndexEntry e);

    /**
     * Throws before the first next(); after the walk ends, entry is null and this gives null.
     */
    public BObject get()
    {
      if (init)
        throw new IllegalStateException("get() before next()");

      if (entry != null)
        return rec;
      else return null;
    }

    /**
     * The first call reads the entry the cursor was made at; later calls advance with nextEntry
     * first. Each read locks the store, fails if it is closed, and gives false when the root page
     * no longer starts a record or the stored timestamp differs from the indexed one. A record
     * after endTime also ends the walk.
     */
    public boolean next()
    {
      if (entry == null) return false;

      if (init)
      {
        init = false;
        try
        {
          synchronized(store)
          {
            if (store.io == null)
              throw new IllegalStateException("Alarm database is closed.");
            if (-1 == store.readPage(entry.pageIndex).getPageOfRecord())
              return false; // record has since been removed
            BAlarmRecord candidate = store.readRecord(entry.pageIndex, rec);
            if (!candidate.getTimestamp().equals(entry.timestamp))
              return false; // timestamp has changed
          }
        }
        catch(Exception e)
        {
          BAlarmDatabase.log.error("Unable to read record", e);
          return false;
        }
        
        if (endTime != null)
        {
          if (rec.getTimestamp().isAfter(endTime))
          {
            entry = null;
            return false;
          }
        }

        return true;
      }

      entry = nextEntry(entry);
      if (entry != null)
      {
        try
        {
          synchronized(store)
          {
            if (store.io == null)
              throw new IllegalStateException("Alarm database is closed.");
            if (-1 == store.readPage(entry.pageIndex).getPageOfRecord())
              return false; // record has since been removed
            BAlarmRecord candidate = store.readRecord(entry.pageIndex, rec);
            if (!candidate.getTimestamp().equals(entry.timestamp))
              return false; // timestamp has changed
          }
        }
        catch(Exception e)
        {
          BAlarmDatabase.log.error("Unable to read record", e);
          return false;
        }
        
        if (endTime != null)
        {
          if (rec.getTimestamp().isAfter(endTime))
          {
            entry = null;
            return false;
          }
        }
        
        return true;
      }
      else
      {
        // At the end the record is dropped; get() then gives null because entry is null.
        rec = null;
        return false;
      }
    }

    public Context getContext()
    {
      return null;
    }

    public boolean next(Class c)
    {
      // Only a request for BAlarmRecord or a supertype of it advances the cursor. Any other type
      // ends it.
      if (alarmRecordArrayType == null)
        alarmRecordArrayType = classForName("[Ljavax.baja.alarm.BAlarmRecord;", false);
      if (c.isAssignableFrom(alarmRecordArrayType))
        return next();

      entry = null;
      return false;
    }

    public boolean nextComponent()
    {
      // This cursor yields no components; the call ends it.
      entry = null;
      return false;
    }

    /**
     * True until the first next(), which reads the starting entry instead of advancing.
     */
    boolean init = true;
    AlarmStore      store;
    IndexEntry      entry;
    BAlarmRecord       rec;
    BAbsTime           endTime;

    /**
     * Shared by all cursors; set on the first next(Class) call to the BAlarmRecord class.
     */
    static Class alarmRecordArrayType;
  }

////////////////////////////////////////////////////////////////
// Static Attributes
////////////////////////////////////////////////////////////////

  private static final int BLOCK_CACHE_SIZE = 10;
  /**
   * Both limits go, with 0.5, to the timestamp and source index constructors at each open.
   */
  private static final int MAX_SIZE = 250000;
  private static final int MAX_SIZE_PER_SOURCE = 10000;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public AlarmStore(File alarmFile, int capacity)
  {
    // Only stores settings and looks up the alarm service; the file is not touched until open().
    this.alarmFile = alarmFile;
    this.capacity = capacity;
    this.alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private File alarmFile;
  /**
   * Upper limit on record count, applied by trimToCapacity.
   */
  private int capacity;
  /**
   * Null while closed; cursors check this under the store lock.
   */
  private RandomAccessFile io;
  private AlarmStoreHeader header;
  private FreePageMap freeMap;
  private BlockCache blockCache;

  /**
   * writeBuf, reader and recPages are reused across calls and only valid under the store lock.
   */
  private ByteBuffer writeBuf;
  private PageReader reader;
  private int[] recPages;
  /**
   * Maps each record's BUuid to its IndexEntry; whether a key is present decides between append
   * and update.
   */
  private HashMap byUuid;
  private TimestampIndex timestampIndex;
  private AlarmSourceIndex sourceIndex;
  private OpenIndex openIndex;
  private AckPendingIndex ackPendingIndex;
  /**
   * Scratch record reused by trimToCapacity for each removal.
   */
  private BAlarmRecord trimRec;
  private BAlarmService alarmService;

  /**
   * Cached BAlarmClass class shared by all stores, set on the first clearAllRecords.
   */
  static Class alarmClassType;
}
