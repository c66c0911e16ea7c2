/*
 * Implements the alarm database on one file, alarm.adb, by passing the record operations to an
 * AlarmStore that doOpen creates and doClose releases. doOpen finds the directory through the
 * platform service, falling back to paths under the Baja home. It then opens the store with the
 * configured capacity; after one failure it deletes or renames the bad file and tries once more.
 * While an enabled data recovery service is known, each change is encoded as a
 * DataRecoveryAlarmEvent and handed to that service before the store is touched.
 * dataRecoveryRestore decodes such events and applies them to this object. The query and change
 * methods other than setCapacity are synchronized and check that the store is open.
 */
package com.tridium.alarm.db.file;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.archive.FileArchive;
import com.tridium.sys.Nre;
import com.tridium.sys.resource.ResourceReport;
import com.tridium.sys.service.BServiceEvent;
import com.tridium.sys.service.ServiceListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BLong;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * BFileAlarmDatabase is the file implementation of the alarm database
 * component.
 */
public class BFileAlarmDatabase
  extends BAlarmDatabase
  implements BIDataRecoverySource
{
  /**
   * dbDir is resolved only on the first open and reused later. The platform service supplies the
   * runtime directory for the alarm archive id, first extracting the archive when archiving is
   * enabled. If that directory is missing, it is created through the file space.
   */
  public void doOpen()
    throws IOException
  {
    if (dbDir == null)
    {
      try
      {
        BSystemPlatformService spf =
          (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);

        // extract archive file if needed
        if (spf.archiveEnabled(ARCHIVE_ID))
        {
          spf.extractArchive(ARCHIVE_ID);
        }

        // get directory from platform service
        String dir = spf.getRuntimeDirectory(ARCHIVE_ID);
        BFileSpace fs = (BFileSpace)BOrd.make("file:").get();
        FilePath fp = new FilePath(dir);
        BIFile f = fs.findFile(fp);
        if (f == null) // does not exist
        {
          BIFile bifile = fs.makeDir(fp);
          dbDir = ((BLocalFileStore)bifile.getStore()).getLocalFile();
        }
        else
        {
          dbDir = ((BLocalFileStore)f.getStore()).getLocalFile();
        }
      }
      catch (ServiceNotFoundException snfe)
      {
        // if a station is running, use the alarm
        // location of the station directory.
        if (Sys.getStation() != null)
        {
          log.warning("No system platform service available, " +
                "using station home directory for alarm database root.");
          // The fallback path is <baja home>/stations/<station name>/alarm.
          dbDir = new File(Sys.getBajaHome().getAbsolutePath() +
                 File.separatorChar + "stations" +
                 File.separatorChar + Sys.getStation().getStationName() +
                 File.separatorChar + "alarm");
        }
        else  // just use the niagara home directory
        {
          log.warning("No system platform service available, " +
                "using Niagara home directory for alarm database root.");
          // Without a station the fallback path is <baja home>/alarm.
          dbDir = new File(Sys.getBajaHome().getAbsolutePath() +
                 File.separatorChar + "alarm");
        }
      }
    }

    // create directory if not present
    if (!dbDir.exists()) dbDir.mkdirs();

    // The database is a single file in dbDir, and an empty file is created when none exists yet.
    alarmFile = new File(dbDir, "alarm.adb");
    if (!alarmFile.exists()) alarmFile.createNewFile();

    // retries counts failed opens. The first failure discards the file and loops again; the second
    // failure ends the open.
    int retries = 0;

    // keep trying until we either open cleanly or fail twice
    while (true)
    {
      try
      {
        // Each attempt builds a new AlarmStore, so nothing from a failed attempt is carried into
        // the next one.
        alarmStore = new AlarmStore(alarmFile, capacity);
        alarmStore.open();

        break;
      }
      catch (Exception ex)
      {
        retries++;
        log.error("Cannot open alarm database.", ex);
        // One failed open leads to deleting or renaming the file and one more try; a second
        // failure, or a file that has disappeared, ends the open with an IOException.
        if (!alarmFile.exists() || (retries == 2))
        {
          throw new IOException("Cannot open alarm database.");
        }
        else
        {
          // On a flash file system the database is simply deleted,
          // otherwise it is renamed to a recovery file.
          if (Nre.getPlatform().isFlashFileSystem())
          {
            // After a successful delete the loop tries again at the same path. If that attempt
            // fails too, the file's absence ends the open with an IOException.
            if (alarmFile.delete())
            {
              log.error("Old alarm database deleted.");
            }
            else
            {
              throw new IOException("Unable to delete old alarm database.");
            }
          }
          else
          {
            // Renaming frees the alarm.adb path for the next attempt. If saveErrorDb throws, its
            // IOException leaves doOpen at once with no further retry.
            File errorFile = saveErrorDb();
            if (errorFile != null)
            {
              log.error("Old alarm database saved as " +
                  errorFile.getAbsolutePath() + '.');
            }
          }
        }
      }
    }
    // remember the alarm service ord
    alarmServiceOrd = Sys.getService(BAlarmService.TYPE).getOrdInSession();

    // look up the data recovery service if present
    try
    {
      // A disabled recovery service is treated as absent, so no recovery events are recorded.
      dataRecoveryService =
        (BIDataRecoveryService)Sys.getService(BIDataRecoveryService.TYPE);

      if ( !dataRecoveryService.isEnabled() ) // subject to change later
      {
        dataRecoveryService = null;
      }
    }
    catch (ServiceNotFoundException snfe)
    {
      // not found; ignore
    }

    // From here on, the recovery service reference follows service start and stop events through
    // the listener built in the constructor.
    Nre.serviceManager.addServiceListener(serviceListener);
  }

////////////////////////////////////////////////////////////////
// Private Methods
////////////////////////////////////////////////////////////////

  private final File saveErrorDb()
    throws IOException
  {
    // Any entry in dbDir whose name contains "error" counts as a recovery file. Reaching three
    // such entries aborts before any rename.
    String[] list = dbDir.list();

    int numErrorDbs = 0;
    for (int i=0; i<list.length; i++)
    {
      if (list[i].indexOf("error") != -1)
        numErrorDbs++;

      if (numErrorDbs == 3)
        throw new IOException(
          "Cannot create recovery file.  " + numErrorDbs +
          " recovery files already exist.");
    }

    // Names are tried in the order alarm_error.adb, alarm_error2.adb, alarm_error3.adb and so on
    // until one is free. For example, with the first two present the file becomes
    // alarm_error3.adb.
    File errorFile = new File(dbDir, "alarm_error.adb");
    if (errorFile.exists())
    {
      int i = 2;
      while (errorFile.exists())
      {
        errorFile =
            new File(dbDir, "alarm_error" + i + ".adb");
        i++;
      }
    }

    // The live database is moved, not copied, which leaves its original path free.
    if (!alarmFile.renameTo(errorFile))
      throw new IOException("Unable to create recovery file.");
    return errorFile;
  }

  /**
   * This acts only when the platform archives the alarm id. The file is then written into the
   * archive under its path relative to dbDir; the +1 skips the separator, so dbDir/alarm.adb is
   * stored as alarm.adb. Without the platform service it fails with an IOException, and with
   * archiving disabled it does nothing.
   */
  public void doSave()
    throws IOException
  {
    try
    {
      BSystemPlatformService spf =
        (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
      if (spf.archiveEnabled(ARCHIVE_ID))
      {
        FileArchive archive = spf.createFileArchive(ARCHIVE_ID);
        String dir = dbDir.getAbsolutePath();
        String name = alarmFile.getAbsolutePath().substring(dir.length() + 1);
        archive.writeFile(alarmFile, name);
        archive.close();
      }
    }
    catch (ServiceNotFoundException snfe)
    {
      log.error("No system platform service available, " +
        "cannot create alarm archive file.");
      throw new IOException("Could not create alarm archive file.");
    }
  }

  public void doFlush()
    throws IOException
  {
    alarmStore.flush();
  }

  public void doClose()
  {
    // Releases the store; the next doOpen builds a new one with the current capacity.
    alarmStore.close();
    alarmStore = null;
  }

////////////////////////////////////////////////////////////////
// Runtime Methods
////////////////////////////////////////////////////////////////

  public synchronized void append(BAlarmRecord record)
    throws IOException
  {
    assertOpen();

    // Data Recovery
    if (dataRecoveryService != null)
    {
      // The recovery event is recorded first, keyed by the record UUID, and only then is the
      // record passed to the store.
      dataRecoveryService.append(
          this, record.getUuid(),
          new DataRecoveryAlarmEvent.Append(record).encode());
    }
    alarmStore.append(record);
  }

  public synchronized void update(BAlarmRecord record)
    throws IOException
  {
    assertOpen();

    // Data Recovery
    if (dataRecoveryService != null)
    {
      // Same order as append: the event is recorded under the record UUID before the store sees
      // the update.
      dataRecoveryService.update(
        this, record.getUuid(),
        new DataRecoveryAlarmEvent.Update(record).encode());
    }
    alarmStore.update(record);
  }

  public synchronized int getRecordCount()
  {
    assertOpen();
    return alarmStore.getRecordCount();
  }

  public synchronized BAlarmRecord getRecord(BUuid uuid)
    throws IOException
  {
    assertOpen();
    return alarmStore.getRecord(uuid);
  }

  public synchronized Cursor scan()
  {
    assertOpen();
    return alarmStore.scan();
  }

  public synchronized Cursor timeQuery(BAbsTime startTime, BAbsTime endTime)
  {
    assertOpen();
    return alarmStore.timeQuery(startTime, endTime);
  }

  public synchronized Cursor getAlarmsForSource(BOrdList sourceSlotOrd)
    throws IOException
  {
    assertOpen();
    return alarmStore.getAlarmsForSource(sourceSlotOrd);
  }

  public synchronized Cursor getOpenAlarms()
    throws IOException
  {
    assertOpen();
    return alarmStore.getOpenAlarms();
  }

  public synchronized Cursor getAckPendingAlarms()
    throws IOException
  {
    assertOpen();
    return alarmStore.getAckPendingAlarms();
  }

  public synchronized void clearAllRecords(Context cx)
    throws IOException
  {
    assertOpen();

    // Data Recovery
    if (dataRecoveryService != null)
    {
      // A clear-all has no record UUID, so its event is keyed by the fixed string clearAll.
      dataRecoveryService.append(
        this, BString.make(CLEAR_ALL_UUID),
          new DataRecoveryAlarmEvent.ClearAll().encode());
    }

    Auditor auditor = Nre.auditor;
    // The counts taken before and after the clear feed the audit entry, for example "500 records"
    // then "0 records". A missing context or user gives an empty user name.
    int before = getRecordCount();
    alarmStore.clearAllRecords(cx);

    if (auditor != null)
    {
      String username = "";
      if ((cx != null) && (cx.getUser() != null))
      {
        username = cx.getUser().getUsername();
      }
      int after = getRecordCount();
      auditor.audit(new AuditEvent("Invoked", "Alarm Database", "Clear",
                              Integer.toString(before)+" records",
                              Integer.toString(after)+" records",
                              username));
    }
  }

  public synchronized void clearOldRecords(BAbsTime timestamp,
                                           Context cx)
    throws IOException
  {
    assertOpen();

    // Data Recovery
    if (dataRecoveryService != null)
    {
      // Clear-old events are keyed by the current clock tick count, because no record UUID
      // applies.
      dataRecoveryService.append(
        this, BLong.make(Clock.ticks()),
          new DataRecoveryAlarmEvent.ClearOld(timestamp).encode());
    }
    Auditor auditor = Nre.auditor;
    int before = getRecordCount();
    alarmStore.clearOldRecords(timestamp, cx);

    if (auditor != null)
    {
      String username = "";
      if ((cx != null) && (cx.getUser() != null))
      {
        username = cx.getUser().getUsername();
      }
      int after = getRecordCount();
      // The audit action names the cutoff time, formatted with the alarm record timestamp facets.
      auditor.audit(new AuditEvent("Invoked", "Alarm Database",
                              "Clear before " +
                              timestamp.toString(BAlarmRecord.TIMESTAMP_FACETS),
                              Integer.toString(before)+" records",
                              Integer.toString(after)+" records",
                              username));
    }
  }

  public synchronized void clearRecord(BUuid uuid, Context cx)
    throws IOException
  {
    // A null or null-valued UUID returns before even the open check, so nothing is recorded,
    // changed or audited.
    if ((uuid == null) || uuid.isNull())
    {
      return;
    }
    assertOpen();

    if (dataRecoveryService != null)
    {
      dataRecoveryService.append(
        this, uuid,
        new DataRecoveryAlarmEvent.ClearRecord(uuid).encode());
    }

    Auditor auditor = Nre.auditor;
    int before = getRecordCount();
    alarmStore.clearRecord(uuid, cx);

    if (auditor != null)
    {
      String username = "";
      if ((cx != null) && (cx.getUser() != null))
      {
        username = cx.getUser().getUsername();
      }
      int after = getRecordCount();
      auditor.audit(new AuditEvent("Invoked", "Alarm Database",
                              "Clear record " + uuid,
                              Integer.toString(before)+" records",
                              Integer.toString(after)+" records",
                              username));
    }
  }

  /**
   * Set the database capacity.
   */
  public void setCapacity(int capacity)
    throws IOException
  {
    // An unchanged capacity returns early, so no recovery event is logged. The new value is kept
    // even while closed, and doOpen hands it to the next AlarmStore. While open, the store gets
    // the new capacity and trimToCapacity is called at once.
    if (this.capacity == capacity) return;

    if (dataRecoveryService != null)
    {
      dataRecoveryService.append(
          this, BString.make(CAPACITY),
            new DataRecoveryAlarmEvent.CapacityChange(capacity).encode());
    }

    this.capacity = capacity;
    if (!isOpen()) return;
    alarmStore.setCapacity(this.capacity);
    alarmStore.trimToCapacity();
  }

////////////////////////////////////////////////////////////////
// BIDataRecoverySource Interface
////////////////////////////////////////////////////////////////
  public BOrd getOrdInSession() throws Exception
  {
    return ordInSession;
  }

  public void dataRecoveryRestoreComplete()
  { }

  public boolean dataRecoveryRestore(IDataRecoveryRecord event)
      throws Exception
  {
    DataRecoveryAlarmEvent dataRecoveryAlarmEvent = null;
    try
    {
      // The raw record bytes are decoded into an event that is executed against this database. On
      // failure the error is logged, naming the event when decoding got that far, and then
      // rethrown, so true is returned only on success.
      dataRecoveryAlarmEvent =
        DataRecoveryAlarmEvent.make(event.getData());
      dataRecoveryAlarmEvent.execute(this);
      if (dataRecoveryLog.isTraceOn())
      {
        dataRecoveryLog.trace( "Restored alarm event " +
                               dataRecoveryAlarmEvent);
      }
    }
    catch (Exception e)
    {
      if (dataRecoveryAlarmEvent == null)
      {
        dataRecoveryLog.error( "Could not restore event", e);
      }
      else
      {
        dataRecoveryLog.error( "Could not restore event " +
                               dataRecoveryAlarmEvent, e);
      }
      throw e;
    }
    return true;
  }

  /**
   * Holds a per-event-code tally for the spy page. The constructor counts the first event, and
   * addEvent adds each later event and its byte length.
   */
  private class DataRecoveryAlarmSpyData
  {
    int occurances = -1;
    int totalBytes = -1;
    public DataRecoveryAlarmSpyData addEvent(int bytes)
    {
      occurances++;
      totalBytes += bytes;
      return this;
    }
    public DataRecoveryAlarmSpyData(int bytes)
    {
      occurances = 1;
      this.totalBytes = bytes;
    }
  }
  /**
   * Spy data recovery generic
   */
  public void dataRecoverySpy(SpyWriter out, Iterator eventIterator)
      throws Exception
  {
    // Groups recovery records by event code, then writes one table row per code with the
    // occurrence count, total bytes and average. For example, three Append events of 40, 40 and 52
    // bytes give 132 total and 44.0 average. Records that fail to decode are printed and skipped
    // but still counted in the title. Rows follow hash map order, not code order.
    Integer key = null;
    HashMap hashMap = new HashMap();
    DataRecoveryAlarmEvent dre = null;
    int eventCount = 0;

    while (eventIterator.hasNext())
    {
      try
      {
        eventCount++;
        IDataRecoveryRecord dr = (IDataRecoveryRecord) eventIterator.next();
        dre = DataRecoveryAlarmEvent.make(dr.getData());
        key = new Integer(dre.getEventCode());
        DataRecoveryAlarmSpyData data =
            (DataRecoveryAlarmSpyData) hashMap.get(key);
        if (data== null)
        {
          hashMap.put( key,
                      new DataRecoveryAlarmSpyData(
                          dr.getData().length));
        }
        else
        {
          hashMap.put(key, data.addEvent(dr.getData().length));
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    Iterator it = hashMap.keySet().iterator();
    String desc =  eventCount + " Alarm Events Recently "+
                   "Recorded in Data Recovery";

    out.startTable(true);
    out.trTitle(desc, 4);
    out.w("<tr><th>Event</th><th>Occurrences</th>"+
        "<th>Total Bytes</th><th>Avg Bytes</th></tr>\n");

    while (it.hasNext())
    {
      try
      {
        key = (Integer) it.next();
        DataRecoveryAlarmSpyData data =
                   (DataRecoveryAlarmSpyData) hashMap.get(key);
        String eventName = null;
        // Codes 0 to 5 name the event kinds. An unknown code throws, the catch below prints it,
        // and that row is left out.
        switch (key.intValue())
        {
        case 0:
          eventName = "Append";
          break;
        case 1:
          eventName = "Update";
          break;
        case 2:
          eventName = "ClearAll";
          break;
        case 3:
          eventName = "ClearOld";
          break;
        case 4:
          eventName = "ClearRecord";
          break;
        case 5:
          eventName = "CapacityChange";
          break;
        default:
          throw new IllegalStateException( "Unknown alarm event code: " +
                                           "'"+key+"'");
        }

        out.tr(eventName,
               "" + data.occurances,
               "" + data.totalBytes,
               "" + ((double) data.totalBytes / (double) data.occurances));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    out.endTable();
  }

////////////////////////////////////////////////////////////////
// Data Recovery
////////////////////////////////////////////////////////////////
  private static final BOrd ordInSession = BOrd.make("alarm:");
  /**
   * These are the fixed keys for recovery events that carry no record UUID.
   */
  private static final String CLEAR_ALL_UUID = "clearAll";
  private static final String CAPACITY = "capacity";
  /**
   * One archive id serves extraction, archive creation and the runtime directory lookup.
   */
  private static final String ARCHIVE_ID = "alarm";
  private static final Log dataRecoveryLog =
    Log.getLog( "alarm.dataRecovery" );

  /**
   * Lazy private method to obtain the data recovery service (do not introduce
   * a start up ordering problem).
   */
  private final BIDataRecoveryService getDataRecoveryService()
  {
    // Looks the service up only while the field is null, treating a missing or disabled service as
    // none. Any other error is printed, and whatever the field then holds is returned.
    if (dataRecoveryService == null)
    {
      try
      {
        dataRecoveryService =
          (BIDataRecoveryService)Sys.getService(BIDataRecoveryService.TYPE);

        if ( !dataRecoveryService.isEnabled() ) // subject to change later
        {
          dataRecoveryService = null;
        }
      }
      catch (ServiceNotFoundException snfe)
      {
        dataRecoveryService = null;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return dataRecoveryService;
  }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // Every id except 602 still reaches the superclass, including 21 after it adds to the report.
    switch(id)
    {
      case 602: // get the alarm store
        return this.alarmStore;
      case 21: // count resource units
        ((ResourceReport)a).add("alarm", countResourceUnits());
        break;
    }
    return super.fw(id, a, b, c, d);
  }

  private final int countResourceUnits()
  {
    // Resource units equal the configured capacity, 10000 by default.
    return capacity;
  }

////////////////////////////////////////////////////////////////
// Niagara Type
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileAlarmDatabase.class);

////////////////////////////////////////////////////////////////
// Main
////////////////////////////////////////////////////////////////

  public static void main(String[] args)
    throws Exception
  {
    try
    {
      // The argument o opens and closes a default database once. A missing argument throws, and
      // the catch prints it.
      if (args[0].equals("o"))
      {
        BFileAlarmDatabase db = new BFileAlarmDatabase();
        db.open();
        System.out.println("Done.");
        db.close();
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

////////////////////////////////////////////////////////////////
// Private Attributes
////////////////////////////////////////////////////////////////

  private ServiceListener serviceListener;
  /**
   * This record capacity is passed to each new AlarmStore.
   */
  private int capacity;
  private File dbDir;
  private File alarmFile;
  private AlarmStore alarmStore;
  private BOrd alarmServiceOrd;

  /**
   * Null whenever no enabled recovery service is known, which turns off recording in every change
   * method.
   */
  BIDataRecoveryService dataRecoveryService;

  /**
   * Constructor
   */
  public BFileAlarmDatabase()
  {
    // Events for other service types are ignored. The reference is set only for an enabled service
    // and dropped when that service stops.
    this.serviceListener = new ServiceListener()
    {
      public final void serviceEvent(BServiceEvent evt)
      {
        if (evt.getServiceType().is(BIDataRecoveryService.TYPE))
        {
          if (evt.getId() == 0) // service started
          {
            dataRecoveryService =
                (BIDataRecoveryService) evt.getService();

            if ( !dataRecoveryService.isEnabled() ) // subject to change later
            {
              dataRecoveryService = null;
            }
          }
          else if (evt.getId() == 1) // service stopping
          {
            dataRecoveryService = null;
          }
        }
      }

      public final String toString()
      {
        return "ServiceListener for AlarmService";
      }
    };
    this.capacity = 10000;
    this.dbDir = null;
    this.alarmFile = null;
    this.alarmStore = null;
    this.alarmServiceOrd = null;

    dataRecoveryService = null;
  }
}
