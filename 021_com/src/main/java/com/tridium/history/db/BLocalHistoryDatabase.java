/*
 * Stores histories as files under one database directory and keeps a config index for listing and
 * lookup. Device directories and history files go into hashed seg buckets, and the local station
 * uses a directory named station; getFile maps an id to its .hdb path. Open tables are cached in
 * byId and opened on demand by getTable, while closeUnusedTables, doClose and tableClosed take
 * them out again; byId is both the map and its lock, and each table also has its own lock. doOpen
 * must run first to set the directory and build the index; create, delete, rename, clear and
 * resize then update the table, the index, the audit log and listeners.
 */
package com.tridium.history.db;

import com.tridium.bql.BBqlExtent;
import com.tridium.bql.collection.BObjectList;
import com.tridium.bql.collection.BObjectTable;
import com.tridium.bql.collection.TypeColumnList;
import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.history.BDataRecoveryHistoryRecorder;
import com.tridium.history.file.BFileHistoryTable;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.archive.FileArchive;
import com.tridium.sys.Nre;
import com.tridium.sys.metrics.Metrics;
import com.tridium.sys.resource.ResourceReport;
import com.tridium.util.EmptyCursor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryEvent;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BStorageType;
import javax.baja.history.DuplicateHistoryException;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.io.ByteBuffer;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.PatternFilter;

public class BLocalHistoryDatabase
  extends BHistoryDatabase
{

  /**
   * Upper bound on the resource units one history can add in reportResources; unlimited or unknown
   * capacities get this full value.
   */
  private static final int RESOURCE_CAP = 10000;

  @Override
  public Type getType() { return TYPE; }

  public String getDirectory()
  {
    // Before doOpen resolves the directory, and when the service constructor was used, there is no
    // directory yet, so an empty string is returned.
    if (dbDir == null)
      return ("");
    return dbDir.getAbsolutePath();
  }

  public Cursor cursor()
  {
    // The index only exists between doOpen and doClose, so a closed database yields an empty
    // cursor.
    if (configIndex == null)
      return new EmptyCursor(null);
    else
      return configIndex.cursor();
  }

  public BIList toList()
  {
    return new BObjectList(cursor());
  }

  public BITable toTable()
  {
    // Rows are the BHistoryConfig objects this database yields, and the columns are taken from the
    // BHistoryConfig type.
    return new BObjectTable(new TypeColumnList(BHistoryConfig.TYPE, null), this);
  }

  /**
   * @throws IOException
   */
  protected void doOpen() throws IOException
  {
    // With no directory given, the runtime directory for the history archive id is looked up
    // through the platform service and made through the file space if absent; a given directory is
    // just created on disk if missing.
    if (dbDir == null)
    {
      dbDir = null;
      String dir = ((BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE)).getRuntimeDirectory(ARCHIVE_ID);
      BFileSpace fs = (BFileSpace)BOrd.make("file:").get();
      FilePath path = new FilePath(dir);
      BIFile file = fs.findFile(path);
      if (file == null)
        dbDir = ((BLocalFileStore)fs.makeDir(path).getStore()).getLocalFile();
      else
        dbDir = ((BLocalFileStore)file.getStore()).getLocalFile();
    }
    else if (!dbDir.exists())
      dbDir.mkdirs();

    // Without a station the default name local from initFields stays in place, which decides both
    // isLocal and which device uses the station directory.
    if (Sys.getStation() != null)
      localStationName = Sys.getStation().getStationName();

    // Migration step: data the local station once kept in its hashed seg bucket is moved into the
    // station directory before the index is built. If the rename fails, that old data stays where
    // it is and is not listed.
    File oldDirectory = getDeviceDirectoryRaw(localStationName);
    if (oldDirectory.exists() && oldDirectory.isDirectory())
      if (!oldDirectory.renameTo(getDeviceDirectory(localStationName)))
        log.error("Cannot rename local directory.  Old data for local histories is left in " + oldDirectory.getAbsolutePath());

    // The index is built after the migration so that it sees the local histories in their new
    // location.
    configIndex = new ConfigIndex(this);
    configIndex.init();

    // Create warmup thread
    if (System.getProperty("niagara.history.warmup", "true").equalsIgnoreCase("true"))
    {
      // The warmup thread is kept in the shared static field; setting the niagara.history.warmup
      // property to anything but true skips creating it.
      WARM_UP_THREAD = new Thread(new Runnable()
      {
        public final void run()
        {
          // Five minutes is the fallback when the history service is missing or its max open time
          // cannot be read.
          BRelTime maxHistoryOpenTime = BRelTime.makeMinutes(5);
          try
          {
            maxHistoryOpenTime = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getMaxOpenTime();
          }
          catch (Exception e) {}

          long pulseFrequency = maxHistoryOpenTime.getMillis();
          try
          {
            // The two second delay lets the rest of the station start before the index is walked.
            Thread.sleep(2000L);
            long start = Clock.ticks();
            log.message("Starting async warmup of history config index...");
            int cnt = 0;
            for (Cursor sc = cursor(); sc.next();)
            {
              // touch each config so the index gets loaded
              sc.get();
              // cnt is tested before it is incremented, so sweeps run at the first config, the
              // 201st, the 401st and so on, keeping the tables opened while touching configs from
              // piling up.
              if ((cnt++ % 200) == 0)
                closeUnusedTables(pulseFrequency);
            }
            log.message("Async history config index warmup completed in " + (Clock.ticks() - start) + " ms.");
          }
          catch (Exception e)
          {
            log.error("Problem during async history config index warmup.", e);
          }
          finally
          {
            // The static field is cleared only by the thread it names, so a newer warmup thread
            // stored there is not wiped by an older one.
            if (Thread.currentThread() == WARM_UP_THREAD)
              WARM_UP_THREAD = null;
            closeUnusedTables(pulseFrequency);
          }
        }
      }
      , "HistoryConfigIndexWarmUp");
    }
  }

  /**
   * Close the data base.
   */
  protected void doClose()
  {
    // While closing is set, tableClosed ignores callbacks, so closing the tables below does not
    // modify byId while it is replaced.
    closing = true;
    BHistoryDbTable[] t;
    synchronized (byId)
    {
      // The tables are copied out under the byId lock and closed outside it, so closing does not
      // run while holding the map lock.
      t = new BHistoryDbTable[byId.size()];
      t = (BHistoryDbTable[])byId.values().toArray(t);
    }

    for (int i = 0; i < t.length; i++)
      if (t[i] != null)
        t[i].close();

    // A fresh map and a null index leave the database in the same state as before doOpen; a later
    // doOpen builds a new index.
    byId = new HashMap(29);
    configIndex = null;
    closing = false;
  }

  protected void doFlush()
  {
    BHistoryDbTable[] t;
    synchronized (byId)
    {
      // Same snapshot pattern as doClose; a failure to flush one table is swallowed so the others
      // are still flushed.
      t = new BHistoryDbTable[byId.size()];
      t = (BHistoryDbTable[])byId.values().toArray(t);
    }

    for (int i = 0; i < t.length; i++)
      try
      {
        t[i].flush();
      }
      catch (Exception e) {}
  }

  /**
   * Archive history files, locking each table while it is archived.
   */
  public void createArchive()
    throws IOException
  {
    BSystemPlatformService service = (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
    // Nothing is written when there is no platform service or when archiving of the history id is
    // disabled.
    if ((service == null) || !service.archiveEnabled(ARCHIVE_ID))
      return;

    long startTime = System.currentTimeMillis();
    FileArchive a = null;
    try
    {
    // LocalDbCursor yields history ids, and getTable opens each table, so archiving also leaves
    // those tables in the cache until the next unused sweep.
    for (Cursor sc = new LocalDbCursor(this, null); sc.next();)
    {
      BHistoryDbTable t = getTable((BHistoryId)sc.get());
      if (t instanceof BFileHistoryTable)
      {
        BFileHistoryTable tf = (BFileHistoryTable)t;
        // Each table stays locked from flush to the end of its file copy, so the archived files
        // are consistent with each other. The table is unlocked and the archive closed even when
        // writeFile throws.
        tf.lock();
        try
        {

        long archiveStart = Clock.ticks();
        tf.flush();

        // add all the files from one history into the archive object
        // but don't include any directory names
        File[] local = tf.getFiles();
        for (int i = 0; i < local.length; i++)
        {
          if (!local[i].isDirectory())
          {
            // Entry names are relative to the database directory, so the archive keeps the station
            // and seg bucket layout.
            String localName = getRelativePath(local[i]);
            // The archive is created lazily on the first file, so no archive is opened when no
            // file tables have files; the finally block then has nothing to close.
            if (a == null)
              a = service.createFileArchive(ARCHIVE_ID);
            a.writeFile(local[i], localName);
          }
        }
        long archiveEnd = Clock.ticks();
        if (log.isTraceOn())
          log.trace("Archived " + tf.getConfig().getId().encodeToString() + " (" + (archiveEnd - archiveStart) + "ms)");
        }
        finally
        {
          tf.unlock();
        }
      }
    }

    }
    finally
    {
      if (a != null)
        a.close();
    }

    long endTime = System.currentTimeMillis();
    log.message("Saved history archive (" + (endTime - startTime) + "ms)");
  }

  /**
   * Return a filename relative to this database directory.
   * This is used to generate a name for the archive.
   */
  String getRelativePath(File f)
  {
    // Assumes f lies under dbDir. Example: base /a/db and file /a/db/station/seg3/x.hdb give a
    // substring from index 6, that is station/seg3/x.hdb.
    String base = dbDir.getAbsolutePath();
    String absolute = f.getAbsolutePath();
    return absolute.substring(base.length() + 1);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Implementations of BHistoryDatabase
  ///////////////////////////////////////////////////////////////////////////

  /**
   * The nav children of the local history space: its devices.
   */
  public BINavNode[] getNavChildren()
  {
    return listDevices();
  }

  public BINavNode getNavChild(String name)
  {
    BHistoryDevice d = getDevice(name);
    // Names that are not devices are passed to the superclass lookup.
    return d != null ? d : super.getNavChild(name);
  }

  public BHistoryDevice[] listDevices()
  {
    checkOpen();
    // Devices come from the index, not from scanning the disk; listDevicesFromFile gives the disk
    // view.
    return configIndex.listDevices(true);
  }

  BHistoryDevice[] listDevicesFromFile()
  {
    // The top level holds station plus the seg bucket directories; every child of a bucket counts
    // as a device name, and plain files at the top level are skipped.
    ArrayList devices = new ArrayList();
    String[] dirList = dbDir.list();
    for (int i = 0; i < dirList.length; i++)
    {
      // The station directory is reported under the local station name, matching
      // getDeviceDirectory.
      if (dirList[i].equals("station"))
        devices.add(localStationName);
      else
      {
        File subDir = new File(dbDir, dirList[i]);
        if (subDir.exists() && subDir.isDirectory())
        {
          String[] subDirList = subDir.list();
          devices.ensureCapacity(devices.size() + subDirList.length);
          for (int j = 0; j < subDirList.length; j++)
            devices.add(subDirList[j]);
        }
      }
    }

    int size = devices.size();
    BHistoryDevice[] result = new BHistoryDevice[size];
    for (int i = 0; i < size; i++)
      result[i] = new BHistoryDevice(this, (String)devices.get(i));
   return result;
  }

  public BIHistory[] listHistories(BHistoryDevice dev)
  {
    checkOpen();
    return configIndex.listHistories(dev, true);
  }

  BIHistory[] listHistoriesFromFile(BHistoryDevice dev)
  {
    checkOpen();
    String devName = dev.getDeviceName();
    // Histories sit one level below the device directory in seg buckets, and only names ending in
    // .hdb count. Example: temp.hdb has length 8, so e is 4 and the history name is temp.
    File devRoot = getDeviceDirectory(devName);
    if (!devRoot.exists())
      return ((new BLocalDbHistory[0]));

    ArrayList histories = new ArrayList();
    String[] dirList = devRoot.list();
    for (int i = 0; i < dirList.length; i++)
    {
      File subDir = new File(devRoot, dirList[i]);
      if (subDir.isDirectory())
      {
        String[] subDirList = subDir.list();
        histories.ensureCapacity(histories.size() + subDirList.length);
        for (int j = 0; j < subDirList.length; j++)
        {
          if (subDirList[j].endsWith(".hdb"))
          {
            int e = subDirList[j].length() - 4;
            BHistoryId id = BHistoryId.make(devName, subDirList[j].substring(0, e));
            histories.add(new BLocalDbHistory(this, id));
          }
        }
      }
    }
    return ((BLocalDbHistory[])histories.toArray(new BLocalDbHistory[histories.size()]));
  }

  public boolean deviceExists(String devName)
  {
    checkOpen();
    return configIndex.deviceExists(devName);
  }
  /**
   * Get a specific device
   */
  public BHistoryDevice getDevice(String devName)
  {
    checkOpen();
    // A new device object is made on each call; null means the index has no such device.
    if (deviceExists(devName))
      return new BHistoryDevice(this, devName);
    return null;
  }

  public boolean exists(BHistoryId id)
  {
    checkOpen();
    // Existence is decided by the config index alone, not by the file on disk.
    return configIndex.get(id) == null ? false : true;
  }

  public BIHistory getHistory(BHistoryId id)
  {
    checkOpen();
    if (!exists(id))
      return null;
    return new BLocalDbHistory(this, id);
  }

  public BHistoryConfig getConfig(BHistoryId id)
  {
    checkOpen();
    return (configIndex.get(id));
  }

  public void setConfig(BHistoryConfig config)
  {
    checkOpen();
    BHistoryId id = config.getId();
    // Configs for unknown ids are ignored instead of creating a history.
    if (!exists(id))
      return;

    BHistoryDbTable table = getTable(id);
    // The old config is read before the update so an event is fired only when listeners exist and
    // the new config is not equivalent to it.
    BHistoryConfig oldConfig = table.getConfig();
    table.setConfig(config);
    configIndex.update(id, config);

    if (hasHistoryEventListeners())
      if (!config.equivalent(oldConfig))
        fireHistoryEvent(BHistoryEvent.makeConfigChanged(id, config));
  }

  public final void doDeleteHistory(BHistoryId id, Context ctx)
  {
    checkOpen();
    BIHistory history = getHistory(id);
    // The admin write check applies only when the history exists; a missing history goes on to the
    // not found path below.
    if ((history != null) && !history.getPermissions(ctx).hasAdminWrite())
      throw new PermissionException("User does not have permission to delete history " + id);

    // All steps run under the map lock so no other thread can cache or open this table while its
    // file is removed.
    synchronized (byId)
    {
      BHistoryDbTable table = (BHistoryDbTable)byId.get(id);
      if (table == null)
      {
        // An uncached history is deleted straight from its file; a missing file raises
        // HistoryNotFoundException.
        File doomed = getFile(id, false);
        if (!doomed.exists())
          throw new HistoryNotFoundException(id);
        if (!doomed.delete())
          throw new HistoryException("Cannot delete history " + id + '.');
      }
      else
      {
        // A cached table is closed and deleted through itself and dropped from the map.
        table.close();
        table.delete();
        byId.remove(id);
      }

      configIndex.remove(id);
      // An audit record is written only for calls with a context; recreateHistory passes null, so
      // its deletes are not audited.
      if (ctx != null)
      {
        Auditor a = Nre.auditor;
        if (a != null)
        {
          String userName = "";
          if (ctx != null)
            if (ctx.getUser() != null)
              userName = ctx.getUser().getUsername();
          a.audit(new AuditEvent("Removed", "history:" + id.encodeToString(), "", "", "", userName));
        }
      }


      // When this was the device's last history, the whole device directory is removed, the device
      // is dropped from the index and a nav removed event is fired for it under local:|history:.
      String deviceName = id.getDeviceName();
      if (deviceName != null)
      {
        BHistoryDevice device = getDevice(deviceName);
        if (device != null)
        {
          BIHistory[] histories = listHistories(device);
          if ((histories == null) || (histories.length < 1))
          {
            File doomed = getDeviceDirectory(deviceName);
            if (doomed != null)
            {
              deleteDirectory(doomed);
              configIndex.removeDevice(deviceName);
              BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRemoved(BOrd.make("local:|history:"), deviceName, null));
            }
          }
        }
      }
    }

  }

  private final void deleteDirectory(File f)
  {
    if (f == null)
      return;

    // Recursive removal: children first, then the directory itself; the first file that cannot be
    // deleted stops the walk with a HistoryException.
    File[] kids = f.listFiles();
    if (kids != null)
    {
      for (int i = 0; i < kids.length; i++)
      {
        if (kids[i].isDirectory())
          deleteDirectory(kids[i]);
        else
          if (!kids[i].delete())
            throw new HistoryException("Cannot delete file " + kids[i] + '.');
      }
    }
    if (!f.delete())
      throw new HistoryException("Cannot delete directory " + f + '.');
  }

  public void doRenameHistory(BHistoryId id, String newName)
  {
    checkOpen();
    // The cast requires the file table kind, which is the only kind doCreateHistory and getTable
    // make.
    BFileHistoryTable table = (BFileHistoryTable)getTable(id);
    if (table == null)
      throw new HistoryNotFoundException(id);
    synchronized (table.getTableLock())
    {

      // The table lock is taken before the id lock, the same order closeUnusedTables uses, so the
      // two locks are always acquired in one sequence.
      synchronized (byId)
      {
        // The table is closed before its file is renamed; closing here, with closing false, also
        // lets tableClosed drop its map entry.
        table.close();

        BHistoryId newId = BHistoryId.make(id.getDeviceName(), newName);
        File doomed = getFile(id, false);
        // createDir true makes the new seg bucket directory, because the new name can hash to
        // another bucket.
        File newFile = getFile(newId, true);
        if (doomed.renameTo(newFile))
        {
          table.delete();
          // The new id is written into the moved file, and the index swaps old id for new using
          // the config read back through getTable.
          BFileHistoryTable.setId(newFile, newId);
          configIndex.remove(id);
          configIndex.add(newId, getTable(newId).getConfig());
        }
        else
          table = null;
      }

      // When the file rename fails, the table is reopened under the old id and renamed through its
      // own renameHistory.
      if (table == null)
      {
        table = (BFileHistoryTable)getTable(id);
        if (table == null)
          throw new HistoryNotFoundException(id);
        table.renameHistory(newName);
      }
    }
  }

  public void resizeHistory(BHistoryConfig config)
  {
    // Uses the capacity and full policy carried in the config.
    resizeHistory(config.getId(), config.getCapacity(), config.getFullPolicy());
  }

  public void clearAllRecords(BHistoryId id, Context ctx)
  {
    checkOpen();
    BIHistory history = getHistory(id);
    // Clearing needs admin write on the history; the same rule guards clearOldRecords and
    // doDeleteHistory.
    if ((history != null) && !history.getPermissions(ctx).hasAdminWrite())
      throw new PermissionException("User does not have permission to clear all records from history " +
          id);

    BHistoryDbTable table = getTable(id);
    if (table == null)
      throw new HistoryNotFoundException(id);

    // The audit records the record count before and after the clear.
    int beforeCount = table.getRecordCount();
    table.clear();
    Auditor a = Nre.auditor;
    if (a != null)
    {
      String userName = "";
      if (ctx != null)
        if (ctx.getUser() != null)
          userName = ctx.getUser().getUsername();
      // The user name stays empty when there is no context or no user.
      a.audit(new AuditEvent("Invoked", "history:" + id.encodeToString(), "Clear",
          Integer.toString(beforeCount) + " records",
          Integer.toString(table.getRecordCount()) + " records", userName));
    }
    if (hasHistoryEventListeners())
      fireHistoryEvent(BHistoryEvent.makeClearedAll(id));
  }

  public void clearOldRecords(BHistoryId id, BAbsTime time, Context ctx)
  {
    checkOpen();
    BIHistory history = getHistory(id);
    if ((history != null) && !history.getPermissions(ctx).hasAdminWrite())
      throw new PermissionException("User does not have permission to clear old records from history " +
          id);

    BHistoryDbTable table = getTable(id);
    if (table == null)
      throw new HistoryNotFoundException(id);

    int beforeCount = table.getRecordCount();
    // Only records older than time are removed; the audit text shows the cut time in record
    // timestamp format.
    table.clear(time);
    Auditor a = Nre.auditor;
    if (a != null)
    {
      String userName = "";
      if (ctx != null)
        if (ctx.getUser() != null)
          userName = ctx.getUser().getUsername();
      a.audit(new AuditEvent("Invoked", "history:" + id.encodeToString(), "Clear before " + time.toString(BHistoryRecord.TIMESTAMP_FACETS),
          Integer.toString(beforeCount) + " records",
          Integer.toString(table.getRecordCount()) + " records", userName));
    }

    if (hasHistoryEventListeners())
      fireHistoryEvent(BHistoryEvent.makeClearedOld(id, time));
  }

  /**
   * Create the storage for a new history.
   */
  protected final void doCreateHistory(BHistoryConfig config)
  {
    // A false result from the global history counter stops creation with a HistoryException.
    if (!Metrics.incrementHistory())
    {
      BComplex parent = config.getParent();
      // The error is logged when there is no parent, or when the parent is a history ext whose
      // fault cause does not yet hold the limit message; other parents only get the exception.
      if ((parent == null)
          || (parent instanceof BHistoryExt
          && ((BHistoryExt)parent).getFaultCause().indexOf("Exceeded Global Capacity history limit.") == -1))
        log.error("Exceeded Global Capacity history limit.");
      throw new HistoryException("Exceeded Global Capacity history limit.");
    }

    log.trace("Creating history for " + config.getId() + "...");

    // The duplicate check comes after the global counter was incremented.
    if (exists(config.getId()))
      throw new DuplicateHistoryException(config.getId());

    // The trimmed copy is what gets stored in the table and the index, not the caller's config.
    BHistoryConfig trimConfig = (BHistoryConfig)config.newCopy(true);
    BHistoryDbTable table;
    // Every storage type ends up as file storage; other types only add a warning.
    if (trimConfig.getStorageType() == BStorageType.file)
      table = BFileHistoryTable.make(this, trimConfig, isLocal(trimConfig.getId()));
    else
    {
      log.warning("Unsupported storage type: " + trimConfig.getStorageType() + ", using file storage.");
      table = BFileHistoryTable.make(this, trimConfig, isLocal(trimConfig.getId()));
    }

    try
    {
      // Opening creates the storage. If it fails, the partial table is deleted, errors from that
      // are ignored, and the first failure is thrown wrapped.
      table.open();
    }
    catch (Exception ex)
    {
      try
      {
        table.delete();
      }
      catch (Exception ex2) {}

      throw new HistoryException(ex);
    }
    // The table is closed right away; later access reopens it through getTable.
    table.close();
    configIndex.add(trimConfig.getId(), trimConfig);
    log.trace("History created for " + trimConfig.getId() + '.');
  }

  public void recreateHistory(BHistoryConfig config, boolean keepHistory)
  {
    // A missing history is simply created; an existing one is either kept under a new name or
    // deleted first.
    BHistoryConfig trimConfig = (BHistoryConfig)config.newCopy(true);
    checkOpen();
    if (!exists(trimConfig.getId()))
    {
      createHistory(trimConfig);
      return;
    }

    BHistoryDbTable table = getTable(trimConfig.getId());
    // The handle is fetched so the table is open before it is renamed.
    table.getTableHandle();

    if (keepHistory)
    {
      BHistoryId id = trimConfig.getId();
      String baseName = id.getHistoryName();
      // The first free suffix is chosen. Example: if temp_cfg0 exists but temp_cfg1 does not, the
      // old data becomes temp_cfg1.
      int n = 0;
      BHistoryId newId = BHistoryId.make(id.getDeviceName(), baseName + "_cfg" + n);
      while (exists(newId))
      {
        n++;
        newId = BHistoryId.make(newId.getDeviceName(), baseName + "_cfg" + n);
      }
      renameHistory(id, newId.getHistoryName());
      table.close();
    }
    else
      deleteHistory(trimConfig.getId(), null);
    createHistory(trimConfig);
  }

  /**
   * Change the capacity and full policy of a history.
   */
  public void resizeHistory(BHistoryId id, BCapacity newSize, BFullPolicy newPolicy)
  {
    checkOpen();
    BHistoryDbTable table = getTable(id);
    if (table == null)
      throw new HistoryNotFoundException(id);

    // The table applies the new capacity and full policy; listeners then get a resized event.
    table.resize(newSize, newPolicy);

    if (hasHistoryEventListeners())
      fireHistoryEvent(BHistoryEvent.makeResized(id, newSize, newPolicy));
  }

  public BHistoryConfig[] getConfigs(String filterRules)
  {
    BHistoryDevice[] devices = listDevices();
    if (devices == null)
      return (null);

    // The element class of the config array is resolved once and cached in historyConfigClass, so
    // trim can return a BHistoryConfig array.
    Array result = new Array(historyConfigClass != null ? historyConfigClass : (historyConfigClass = classForName("[Ljavax.baja.history.BHistoryConfig;", false)));
    PatternFilter filters[] = PatternFilter.parseList(filterRules);
    // Null, not an empty array, is returned when there are no devices, no filter patterns or no
    // matches.
    if (filters.length < 1)
      return (null);

    for (int i = 0 ; i < devices.length ; i++)
    {
      // Every config of every device is read, which opens each history's table through its config.
      BIHistory[] hists = listHistories(devices[i]);
      if (hists != null)
        for (int j = 0 ; j < hists.length ; j++)
        {
          BHistoryConfig cfgObj = hists[j].getConfig();
          if (acceptSystemTags(cfgObj, filters))
            result.add(cfgObj);
        }
    }

    if (result.size() < 1)
      return (null);
    return ((BHistoryConfig[])result.trim());
  }

  public static final boolean acceptSystemTags(BHistoryConfig cfg, PatternFilter[] filters)
  {
    String[] systemTags = null;
    String[] tags = cfg.getSystemTags().getNames();
    // A config with no system tags is tested as one empty tag, so only filters that accept an
    // empty name include it.
    if (tags != null && tags.length != 0)
      systemTags = tags;
    else
    {
      systemTags = new String[1];
      systemTags[0] = ("");
    }

    // One match of any tag against any filter accepts the config.
    for (int i = 0; i < systemTags.length; i++)
      for (int j = 0; j < filters.length; j++)
        if (filters[j].accept(systemTags[i]))
          return (true);

    return (false);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Implementations of BLocalHistoryDatabase
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Retrieve the table associated with historyId.
   * Open it if necessary.
   * <p>
   *
   * Open tables stay cached until closeUnusedTables() finds that they
   * have not been used for a while.
   *
   * @param historyId should not be null
   * @return the table for historyid
   *
   * @throws HistoryException if can't open the history table
   */
  BHistoryDbTable getTable(BHistoryId historyId) throws HistoryException
  {
    BHistoryDbTable table = null;

    // A null id yields null, as does an id whose file does not exist.
    if (historyId == null)
      return table;

    // check if it's in the map
    synchronized (byId)
    {
      table = (BHistoryDbTable)byId.get(historyId);
    }

    // check if open
    boolean outOfDate = (table == null);
    if (!outOfDate)
    {
      // The open check and the last access update happen under the table lock, matching
      // closeUnusedTables, which tests last access and closes under the same lock.
      synchronized (table.getTableLock())
      {
        outOfDate = !table.isOpen();
        if (!outOfDate)
          table.updateLastAccess();
      }
    }

    // if not open, open it
    synchronized (byId)
    {
      // A missing file leaves table null, so callers treat that id as not found. A table that
      // another thread put into the map after the check above is used instead of opening a copy.
      BHistoryDbTable current = (BHistoryDbTable)byId.get(historyId);
      if (outOfDate && (current != null) && (current != table))
      {
        table = current;
        outOfDate = false;
      }
      if (outOfDate)
      {
        // A fresh table is read from the file and opened before it is put in the map;
        // HistoryException passes through unchanged and any other failure is wrapped in one.
        File historyFile = getFile(historyId, false);
        if (historyFile.exists())
        {
          try
          {
            table = BFileHistoryTable.createFromFile(this, historyFile, isLocal(historyId));
            table.open();
          }
          catch (HistoryException e)
          {
            throw e;
          }
          catch (Exception e)
          {
            throw new HistoryException(e);
          }

          byId.put(historyId, table);
        }
      }
    }

    return table;
  }

  /**
   * The specified table has been closed.
   */
  public void tableClosed(BHistoryDbTable t)
  {
    // Ignored during doClose, which drops the whole map itself, and for tables owned by another
    // database.
    if (closing)
      return;

    if (t.getDatabase() != this)
      return;

    BHistoryConfig config = t.getConfig();
    // The entry is removed by the table's config id, so a table without a config stays in the map.
    if (config != null)
      synchronized(byId)
      {
        byId.remove(config.getId());
      }
  }

  /**
   * Iterate through all the tables and close any that haven't been used recently.
   */
  public void closeUnusedTables(long pulseFrequency)
  {
    BHistoryDbTable[] t;
    // Snapshot under the map lock, then each table is judged under its own lock, so a table that
    // getTable has just touched is not closed.
    synchronized (byId)
    {
      t = new BHistoryDbTable[byId.size()];
      t = (BHistoryDbTable[])byId.values().toArray(t);
    }

    long time = Clock.ticks();
    for (int i = 0; i < t.length; i++)
    {
      synchronized (t[i].getTableLock())
      {
        // checkLastAccess compares the time now with the table's last access and the pulse
        // frequency in milliseconds.
        boolean fresh = t[i].checkLastAccess(time, pulseFrequency);
        if (!fresh)
          t[i].close();
      }
    }
  }

  public boolean isLocal(BHistoryId id)
  {
    String devName = id.getDeviceName();
    // Local means the device name equals the current station name, which is local until doOpen
    // reads the station.
    return devName.equals(localStationName);
  }

  public String getLocalStationName()
  {
    return localStationName;
  }

  /**
   * The local station's histories live in the "station" directory; other
   * devices are spread over "seg0".."seg9" buckets by the hash of their name.
   */
  public File getDeviceDirectory(String deviceName)
  {
    File segDir = null;
    // The local station always uses station, never a hash bucket.
    if (deviceName.equals(localStationName))
      return new File(dbDir, "station");
    else
    {
      // force positive value
      int segment = (deviceName.hashCode() & Integer.MAX_VALUE) % DEVICE_GROUPS;
      String deviceSegmentDirName = "seg" + segment;
      segDir = new File(dbDir, deviceSegmentDirName + File.separatorChar + deviceName);
    }
    return segDir;
  }

  /**
   * Hashed bucket location of a device, ignoring the special local station directory.
   */
  private final File getDeviceDirectoryRaw(String deviceName)
  {
    // force positive value
    int segment = (deviceName.hashCode() & Integer.MAX_VALUE) % DEVICE_GROUPS;
    String deviceSegmentDirName = "seg" + segment;
    return new File(dbDir, deviceSegmentDirName + File.separatorChar + deviceName);
  }

  /**
   * History files are placed in "seg0".."seg9" buckets of their device
   * directory by the hash of the history name.
   */
  public File getFile(BHistoryId id, boolean createDir)
  {
    File result = null;
    String deviceName = id.getDeviceName();
    String tableName = id.getHistoryName();

    File deviceDir = getDeviceDirectory(deviceName);

    // force positive value
    int tableSegment = (tableName.hashCode() & Integer.MAX_VALUE) % HISTORY_GROUPS;
    result = new File(deviceDir, "seg" + tableSegment);

    // Only the bucket directory, with any missing parents, is made; the .hdb file itself is not
    // created here.
    if (createDir)
      result.mkdirs();

    File tableFile = new File(result, tableName + ".hdb");
    result = tableFile;
    return result;
  }

  /////////////////////////////////////////////////////////////////
  // Data Recovery
  /////////////////////////////////////////////////////////////////

  /**
   * Recover the data from a single data recovery record.
   *
   * @param rec the data recovery record
   * @return true if successful
   * @throws Exception when things go wrong
   *
   */
  public boolean dataRecoveryRestore(IDataRecoveryRecord rec)
    throws Exception
  {
    // With no restorer registered through fw, restore reports false.
    if (dataRecoveryRestorer != null)
      return dataRecoveryRestorer.restore(this, rec);
    else
      return false;
  }

  /**
   * @param sw A writer for the spy web sheet
   * @param iter An iterator of all of the records in data recovery for this component.
   * @throws Exception on error
   */
  public void dataRecoverySpy(SpyWriter sw, Iterator iter)
    throws Exception
  {
    Hashtable stats = new Hashtable();
    int recordCount = 0;
    int resultCount = 0;
    BHistoryEvent evt = BHistoryEvent.makeDbSaved();
    BHistoryEvent decoded;
    IDataRecoveryRecord rec;
    byte[] key;
    byte[] data;
    int size;

    while (iter.hasNext())
    {
      try
      {
        rec = (IDataRecoveryRecord)iter.next();
        key = rec.getKey();
        // Each record key is decoded as a history event using a db saved event as the decoder.
        decoded = (BHistoryEvent)evt.decode(new ByteBuffer(key));
        data = rec.getData();
        size = key.length;
        if (data != null)
          size += data.length;
        // A new stat built from the decoded event is used to look up an existing one; stats with
        // the same event id and history id share one row.
        DataRecoverySpyStat stat = (DataRecoverySpyStat)stats.get(new DataRecoverySpyStat(decoded));
        if (stat == null)
        {
          stat = new DataRecoverySpyStat(decoded);
          stats.put(stat, stat);
          resultCount++;
        }
        // The stored event is replaced each time, so the row shows the most recent event of its
        // kind.
        stat.event = decoded;
        stat.occurrences++;
        stat.totalSize += size;
      }
      catch (Exception e)
      {
        // A record that cannot be decoded is printed and skipped, but still counted in
        // recordCount.
        e.printStackTrace();
      }
      finally
      {
        recordCount++;
      }
    }

    if (resultCount > 0)
    {
      // Create and sort the results
      DataRecoverySpyStat[] results = new DataRecoverySpyStat[resultCount];
      results = (DataRecoverySpyStat[])stats.values().toArray(results);
      // Rows are sorted by occurrences using compareTo; only the first SPY_EVENT_LIMIT rows of the
      // sorted array are written.
      SortUtil.rsort(results);

      double averageBytes;

      resultCount = results.length;
      String title = recordCount + " History Events Recently Recorded in data recovery";
      if (resultCount > BDataRecoveryComponentRecorder.SPY_EVENT_LIMIT)
      {
        resultCount = BDataRecoveryComponentRecorder.SPY_EVENT_LIMIT;
        title += " (truncated to " + resultCount + " rows)";
      }
      sw.startTable(true);
      sw.trTitle(title, 4);
      sw.w("<tr><th>Occurrences</th><th>Total Bytes</th><th>Avg Bytes</th><th>Last History Event of its Type</th></tr>\n");
      for (int i = 0; i < resultCount; i++)
      {
        // Example: 4 occurrences with 1000 total bytes give an average of 250.0.
        averageBytes = (double)results[i].totalSize / (double)results[i].occurrences;
        sw.tr(Integer.toString(results[i].occurrences), Integer.toString(results[i].totalSize), Double.toString(averageBytes), results[i].event.toString(null));
      }
      sw.endTable();
    }
  }

  static class DataRecoverySpyStat implements Comparable
  {
    BHistoryEvent event;
    int occurrences = 0;
    int totalSize = 0;

    /**
     * Lazily computed hash with -1 marking not yet computed; the hash mixes the event id with the
     * history id when there is one.
     */
    int hashCode = -1;
    public int hashCode()
    {
      if (hashCode == -1)
      {
        int code = 11;
        code ^= event.getId();
        BHistoryId id = event.getHistoryId();
        if (id != null)
          code ^= id.hashCode();
        hashCode = code;
      }
      return hashCode;
    }
    public boolean equals(Object other)
    {
      if (other instanceof DataRecoverySpyStat)
      {
        DataRecoverySpyStat drss = (DataRecoverySpyStat)other;
        // History ids match when both are null or equal, consistent with hashCode ignoring a null
        // id.
        boolean temp = ((event.getId() == drss.event.getId())
          && ((event.getHistoryId() == drss.event.getHistoryId()) || ((event.getHistoryId() != null) && event.getHistoryId().equals(drss.event.getHistoryId()))));
        return temp;
      }
      return false;
    }
    public int compareTo(Object other)
    {
      DataRecoverySpyStat drss = (DataRecoverySpyStat)other;
      // Only the sign of the occurrence difference is returned, so stats with equal counts compare
      // equal.
      int result = occurrences - drss.occurrences;
      if (result == 0)
        return 0;
      else if (result < 0)
        return -1;
      else
        return 1;
    }

    public DataRecoverySpyStat(BHistoryEvent event)
    {
      initFields();
      this.event = event;
    }
    private final void initFields()
    {
      occurrences = 0;
      totalSize = 0;
      hashCode = -1;
    }
  }

  public static final Context getRelationContext()
  {
    try
    {
      // Any failure reading the BQL relation context returns null instead of throwing.
      Context relationContext = (Context)BBqlExtent.relationContext.get();
      return relationContext;
    }
    catch (Throwable e)
    {
      return null;
    }
  }

  /**
   * Get the permissions for a single history.
   *
   * @param db the database to query
   * @param id the id for which to get permissions
   * @return permissions that may be used to determine visibility
   */
  public static final BPermissions getPermissionsForId(BHistoryDatabase db, BHistoryId id, Context ctx)
  {
    BPermissions perms = BPermissions.all;

    // Full permissions are the default when there is no context or user, the database is not this
    // type or the id has no config.
    if ((ctx != null)
        && (ctx.getUser() != null)
        && (db.getType().is(TYPE))
        && (db.getConfig(id) != null))
      perms = ctx.getUser().getPermissionsFor(new BLocalDbHistory((BLocalHistoryDatabase)db, id));

    return perms;
  }

  /**
   * Get the permissions for a single device.
   *
   * @param db the database to query
   * @param deviceName the device for which to get permissions
   * @return permissions that may be used to determine visibility
   */
  public static final BPermissions getPermissionsForDevice(BHistoryDatabase db, String deviceName, Context ctx)
  {
    BPermissions perms = BPermissions.all;
    // Full permissions unless a user is present, in which case the user's permissions on the
    // device apply.
    if ((ctx != null)
        && (ctx.getUser() != null))
      perms = ctx.getUser().getPermissionsFor(new BHistoryDevice(db, deviceName));

    return perms;
  }

  public final Object fw(int x, Object a, Object b, Object c, Object d)
  {
    // Code 21 writes the resource report and then continues to the superclass; code 1002 registers
    // the data recovery restorer and returns null at once.
    switch (x)
    {
      // report resources
      case 21:
        reportResources((ResourceReport)a);
        break;
      // data recovery recorder
      case 1002:
        dataRecoveryRestorer = (BDataRecoveryHistoryRecorder)a;
        return null;
    }
    return super.fw(x, a, b, c, d);
  }

  private final void reportResources(ResourceReport report)
  {
    int count = 0;
    int units = 0;
    // Walks every config in the index, counting histories and summing their resource units.
    for (Cursor sc = cursor(); sc.next();)
    {
      count++;
      BHistoryConfig config = (BHistoryConfig)sc.get();
      units += toResourceUnits(config.getCapacity());
    }
    report.add("history", units);
    report.put("history.count", count + "");
  }

  private final int toResourceUnits(BCapacity capacity)
  {
    // Each limited capacity costs 250 plus a tenth of its limit, capped. Example: 5000 records
    // give 750 units; 200000 records would give 20250 and are capped at 10000.
    if (capacity.isUnlimited())
      return RESOURCE_CAP;
    else
      if (capacity.isByRecordCount())
        return Math.min(250 + (capacity.getMaxRecords() / 10), RESOURCE_CAP);
    else
      if (capacity.isByStorageSize())
        return (int)Math.min(250L + (capacity.getMaxStorage() / 10L), (long)RESOURCE_CAP);
    else
      {
      System.out.println("WARNING: LocalHistoryDatabase unknown capacity");
      return (RESOURCE_CAP);
    }
  }

  static Class classForName(String className, boolean ifArray)
  {
    try
    {
      // The name is an array class name; with ifArray false its element class is returned, and a
      // missing class becomes NoClassDefFoundError.
      Class ret = Class.forName(className);
      if (ifArray)
        return ret;
      return ret.getComponentType();
    }
    catch (ClassNotFoundException ex)
    {
      String msg = ex.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  // database config
  private static final int DEVICE_GROUPS = 10;
  private static final int HISTORY_GROUPS = 10;

  // open tables keyed by history id
  private HashMap byId;
  public static final String ARCHIVE_ID = "history";

  // database directory
  private File dbDir;

  // convenience isLocal
  private String localStationName;

  // the history service
  private BHistoryService service;

  // config index
  private ConfigIndex configIndex;

  // closing
  private boolean closing;

  /**
   * The data recovery recorder for history restores.
   */
  private BDataRecoveryHistoryRecorder dataRecoveryRestorer;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  static Class historyConfigClass;
  static Class thisClass;
  static
  {
    // This block must stay ahead of TYPE, because static initializers run in textual order and
    // TYPE loads from thisClass.
    if (thisClass == null)
      thisClass = classForName("[Lcom.tridium.history.db.BLocalHistoryDatabase;", false);
  }

  public static final Type TYPE = Sys.loadType(thisClass);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private final void initFields() // called by all constructors
  {
    // Every constructor starts with an empty table map and local as the station name until doOpen
    // runs.
    byId = new HashMap(29);
    localStationName = "local";
    closing = false;
  }

  /**
   * Create with a directory.
   */
  public BLocalHistoryDatabase(File dbDir)
  {
    initFields();
    // A given directory is used as is by doOpen, which only creates it if missing.
    this.dbDir = dbDir;
  }

  /**
   * Create with a service.
   */
  public BLocalHistoryDatabase(BHistoryService service)
  {
    initFields();
    // Without a directory, doOpen resolves one through the platform service.
    this.service = service;
  }

  /**
   * Static, so it is shared by all instances; the warmup thread clears it when it finishes.
   */
  public static Thread WARM_UP_THREAD;
}
