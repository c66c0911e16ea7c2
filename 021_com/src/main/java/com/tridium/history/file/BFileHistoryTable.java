package com.tridium.history.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.HistoryException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.io.BogDecoder;
import javax.baja.io.BogEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.history.db.BHistoryDbTable;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.file.fixed.BFixedLengthHistoryTable;
import com.tridium.history.file.recstore.BRecordStoreHistoryTable;
import com.tridium.history.io.FileRandomAccess;
import com.tridium.history.io.RandomAccess;

/**
 * BFileHistoryTable keeps one history in one file ("name.hdb"), fixed-size records in pages of
 * record slots, others in a record store:
 * <pre>
 *   int    magic 0x48444246 ("HDBF")
 *   int    format version
 *   int    n, then n bytes: the history config as a bog document (UTF-8)
 *   ...    the data section that the subclass manages (seek/in/out/length are relative to it)
 * </pre>
 */
public abstract class BFileHistoryTable
  extends BHistoryDbTable
{
  /**
   * readHead checks this first and refuses any file that lacks it.
   */
  public static final int MAGIC = 0x48444246;
  public static final int VERSION = 1;

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make the table for a new history of the database.
   */
  public static BFileHistoryTable make(BLocalHistoryDatabase db, BHistoryConfig config, boolean local)
  {
    // Fixed-size records get the fixed-length table, all others the record store. createFromFile
    // makes the same choice from the stored config, so a file reopens with the table type it was
    // made with.
    BFileHistoryTable t = config.makeRecord().isFixedSize() ? (BFileHistoryTable)new BFixedLengthHistoryTable(config) : new BRecordStoreHistoryTable(config);
    t.setDatabase(db);
    t.file = db.getFile(config.getId(), true);
    return t;
  }

  /**
   * Make the table of an existing history file; the config is read from the file.
   */
  public static BFileHistoryTable createFromFile(BLocalHistoryDatabase db, File f, boolean local)
    throws IOException
  {
    // The config is read only to choose the subclass; the file stays closed until the table is
    // opened.
    BHistoryConfig config = readConfig(f);
    BFileHistoryTable t = config.makeRecord().isFixedSize() ? (BFileHistoryTable)new BFixedLengthHistoryTable(config) : new BRecordStoreHistoryTable(config);
    t.setDatabase(db);
    t.file = f;
    return t;
  }

  /**
   * Rewrite the history id stored in a history file.
   */
  public static void setId(File f, BHistoryId id)
  {
    try
    {
      BHistoryConfig config = readConfig(f);
      config.setId(id);
      RandomAccessFile raf = new RandomAccessFile(f, "rw");
      try
      {
        // The data section is carried over byte for byte. Only the head changes, and its length
        // may change with the new id. For example, a 300-byte config puts the data at 312, and a
        // 305-byte one moves it to 317.
        int oldStart = dataStart(raf);
        byte[] data = new byte[(int)(raf.length() - oldStart)];
        raf.seek(oldStart);
        raf.readFully(data);
        // Truncating first means no old bytes remain when the new head is shorter.
        raf.setLength(0);
        writeHead(raf, config);
        raf.write(data);
      }
      finally
      {
        raf.close();
      }
    }
    catch (IOException e)
    {
      throw new HistoryException("Cannot rewrite the id of " + f + ": " + e, e);
    }
  }

  private static BHistoryConfig readConfig(File f)
    throws IOException
  {
    RandomAccessFile raf = new RandomAccessFile(f, "r");
    try
    {
      return readHead(raf);
    }
    finally
    {
      raf.close();
    }
  }

  private static BHistoryConfig readHead(RandomAccessFile raf)
    throws IOException
  {
    raf.seek(0);
    if (raf.readInt() != MAGIC) throw new HistoryException("Not a history file.");
    int version = raf.readInt();
    // The version must equal VERSION exactly; no other version is read.
    if (version != VERSION) throw new VersionMismatchException(VERSION, version);
    // The length comes from the file, and readFully throws EOFException if fewer bytes follow.
    byte[] bog = new byte[raf.readInt()];
    raf.readFully(bog);
    try
    {
      return (BHistoryConfig)new BogDecoder(new ByteArrayInputStream(bog)).decodeDocument();
    }
    catch (Exception e)
    {
      throw new HistoryException("Cannot read history config: " + e, e);
    }
  }

  private static int dataStart(RandomAccessFile raf)
    throws IOException
  {
    // Offset 8 is just past the magic and the version. The data starts after three 4-byte ints and
    // the config, so a 300-byte config gives 12 + 300 = 312.
    raf.seek(8);
    return 12 + raf.readInt();
  }

  private static void writeHead(RandomAccessFile raf, BHistoryConfig config)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BogEncoder enc = new BogEncoder(bytes);
    // The whole document is encoded first, because its length is written ahead of it.
    enc.encodeDocument(config);
    enc.close();
    byte[] bog = bytes.toByteArray();
    raf.seek(0);
    raf.writeInt(MAGIC);
    raf.writeInt(VERSION);
    raf.writeInt(bog.length);
    raf.write(bog);
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BFileHistoryTable()
  {
  }

  public BFileHistoryTable(BHistoryConfig config)
  {
    super(config);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileHistoryTable.class);

////////////////////////////////////////////////////////////////
// Data section access for subclasses
////////////////////////////////////////////////////////////////

  public void seek(long pos) throws IOException { raf.seek(start + pos); }
  /**
   * Reads and writes happen at the file pointer. Positioning must go through this seek, which adds
   * the data start, not through the file's own seek.
   */
  public DataInput in() { return raf; }
  public DataOutput out() { return raf; }
  public long length() throws IOException { return raf.length() - start; }
  public void setLength(long len) throws IOException { raf.setLength(start + len); }
  /**
   * Wraps the file open right now. After a rewrite or close, an access taken earlier still holds
   * the old, closed file.
   */
  public RandomAccess getAccess() { return new FileRandomAccess(raf, start); }

  /** The files of this history. */
  public File[] getFiles() { return new File[] { file }; }

  public File getFile() { return file; }

  /** Hold the table lock across calls (for archiving). */
  public void lock() { lockCount++; }
  /**
   * Extra unlocks are ignored, so the count never drops below zero.
   */
  public void unlock() { if (lockCount > 0) lockCount--; }

////////////////////////////////////////////////////////////////
// Subclass hooks
////////////////////////////////////////////////////////////////

  protected abstract void createDataSection() throws IOException;
  protected abstract void openDataSection() throws IOException;
  protected abstract boolean flushData() throws IOException;
  protected abstract void closeData();
  protected abstract boolean deleteData();
  protected abstract int doGetRecordCount() throws IOException, HistoryException;
  protected abstract BAbsTime doGetFirstTimestamp() throws IOException, HistoryException;
  protected abstract BAbsTime doGetLastTimestamp() throws IOException;
  protected abstract BHistoryRecord doGetLastRecord() throws IOException;
  protected abstract boolean doAppend(BHistoryRecord rec) throws IOException;
  protected abstract void doUpdate(BHistoryRecord oldRec, BHistoryRecord newRec) throws IOException;
  protected abstract Cursor doTimeQuery(BAbsTime start, BAbsTime end, boolean descendingOrder) throws IOException;
  public abstract void dump(PrintWriter out) throws IOException;

////////////////////////////////////////////////////////////////
// BHistoryDbTable
////////////////////////////////////////////////////////////////

  protected void doOpen()
    throws HistoryException
  {
    try
    {
      if (file == null) throw new HistoryException("No file for history " + getConfig().getId());
      // An empty file counts as new and gets a fresh head.
      boolean exists = file.exists() && file.length() > 0;
      if (!exists && file.getParentFile() != null) file.getParentFile().mkdirs();
      raf = new RandomAccessFile(file, "rw");
      if (exists)
      {
        // The config from the file is used only when the table has none yet, and the check runs
        // under tableLock.
        setConfigQuietly(readHead(raf));
        // The head is not rewritten on open, so the data start comes from the stored config
        // length.
        start = dataStart(raf);
        openDataSection();
      }
      else
      {
        writeHead(raf, getConfig());
        // The head has just been written, so the file pointer now sits at the data start.
        start = raf.getFilePointer();
        createDataSection();
        flushData();
        openDataSection();
      }
    }
    catch (HistoryException e)
    {
      // On any failure the file is closed and raf left null. An IOException is wrapped as a
      // HistoryException.
      closeFile();
      throw e;
    }
    catch (IOException e)
    {
      closeFile();
      throw new HistoryException(e);
    }
  }

  private void setConfigQuietly(BHistoryConfig c)
  {
    synchronized (tableLock) { if (getConfig() == null) setConfig(c); }
  }

  protected void doClose()
  {
    try
    {
      // Even when the flush fails, the data and the file are closed before the error is thrown.
      flushData();
    }
    catch (IOException e)
    {
      throw new HistoryException(e);
    }
    finally
    {
      closeData();
      closeFile();
    }
  }

  private void closeFile()
  {
    if (raf != null)
    {
      try { raf.close(); } catch (IOException e) { }
      raf = null;
    }
  }

  protected void doFlush()
    throws HistoryException
  {
    try
    {
      // raf is null once the table is closed, and the flush is then skipped.
      if (raf != null) flushData();
    }
    catch (IOException e)
    {
      throw new HistoryException(e);
    }
  }

  protected boolean doDelete()
  {
    deleteData();
    closeFile();
    // True if there is no file, it is already gone, or it was deleted now.
    return file == null || !file.exists() || file.delete();
  }

  protected void doRenameHistory(String newName)
  {
    BHistoryConfig c = getConfig();
    // The device name is kept. Every record is rewritten under a head that carries the new id.
    c.setId(BHistoryId.make(c.getId().getDeviceName(), newName));
    rewrite(readAll(null), c);
  }

  protected void doResize(BCapacity cap, BFullPolicy fullPolicy)
  {
    // A copy, so the live config stays in effect while the old records are read.
    BHistoryConfig c = (BHistoryConfig)getConfig().newCopy(true);
    c.setCapacity(cap);
    c.setFullPolicy(fullPolicy);
    ArrayList recs = readAll(null);
    // keep the newest records that fit the new capacity
    if (cap.isByRecordCount() && recs.size() > cap.getMaxRecords())
    {
      // With stop, the oldest records are kept; otherwise the newest. For example, 10 records and
      // a maximum of 4 keep records 0..3 under stop and 6..9 under any other policy.
      if (fullPolicy == BFullPolicy.stop)
        recs = new ArrayList(recs.subList(0, cap.getMaxRecords()));
      else
        recs = new ArrayList(recs.subList(recs.size() - cap.getMaxRecords(), recs.size()));
    }
    rewrite(recs, c);
  }

  protected void doClear()
  {
    rewrite(new ArrayList(), getConfig());
  }

  protected void doClear(BAbsTime ts)
  {
    // The records before ts are dropped by rewriting the file with the rest.
    rewrite(readAll(ts), getConfig());
  }

  /** All records, or only those at or after the cutoff. */
  private ArrayList readAll(BAbsTime cutoff)
  {
    ArrayList list = new ArrayList();
    Cursor c = timeQuery(cutoff, null, false);
    while (c.next()) list.add(((BHistoryRecord)c.get()).newCopy(true));
    return list;
  }

  private void rewrite(ArrayList recs, BHistoryConfig c)
  {
    try
    {
      // From here until the appends finish, the records exist only in recs.
      closeData();
      closeFile();
      file.delete();
      // The config is set before the head is written, so the table and the file agree.
      setConfig(c);
      raf = new RandomAccessFile(file, "rw");
      writeHead(raf, c);
      start = raf.getFilePointer();
      createDataSection();
      flushData();
      openDataSection();
      // doAppend's result is ignored here; a record it refuses is left out of the new file.
      for (int i = 0; i < recs.size(); ++i) doAppend((BHistoryRecord)recs.get(i));
      flushData();
    }
    catch (IOException e)
    {
      throw new HistoryException(e);
    }
  }

  public int getRecordCount()
  {
    synchronized (tableLock)
    {
      // An IOException is rethrown as the unchecked HistoryException, as in the other readers
      // below.
      try { return doGetRecordCount(); }
      catch (IOException e) { throw new HistoryException(e); }
    }
  }

  public BAbsTime getFirstTimestamp()
  {
    synchronized (tableLock)
    {
      try { return doGetFirstTimestamp(); }
      catch (IOException e) { throw new HistoryException(e); }
    }
  }

  public BAbsTime getLastTimestamp()
  {
    synchronized (tableLock)
    {
      try { return doGetLastTimestamp(); }
      catch (IOException e) { throw new HistoryException(e); }
    }
  }

  public BHistoryRecord getLastRecord()
  {
    synchronized (tableLock)
    {
      try { return doGetLastRecord(); }
      catch (IOException e) { throw new HistoryException(e); }
    }
  }

  public Cursor timeQuery(BAbsTime start, BAbsTime end, boolean reverse)
  {
    synchronized (tableLock)
    {
      // The cursor is made under the lock but is read after the lock is released.
      try { return doTimeQuery(start, end, reverse); }
      catch (IOException e) { throw new HistoryException(e); }
    }
  }

  /**
   * Append the records; returns how many were stored.
   */
  public int append(BIHistoryRecordSet records)
  {
    synchronized (tableLock)
    {
      checkDeleted();
      int n = 0;
      try
      {
        // n counts only the records doAppend accepted. An IOException stops the loop, and the
        // records already appended stay.
        for (int i = 0; i < records.getRecordCount(); ++i)
          if (doAppend(records.getRecord(i))) n++;
      }
      catch (IOException e)
      {
        throw new HistoryException(e);
      }
      return n;
    }
  }

  public void update(BHistoryRecord oldRec, BHistoryRecord newRec)
  {
    synchronized (tableLock)
    {
      checkDeleted();
      try { doUpdate(oldRec, newRec); }
      catch (IOException e) { throw new HistoryException(e); }
    }
  }

  private File file;
  private RandomAccessFile raf;
  /**
   * The byte offset of the data section: 12 plus the config's length.
   */
  private long start;
  private int lockCount;
}
