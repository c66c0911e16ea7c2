/*
 * Routes log records into a station log history. started() creates or reconfigures the history in
 * the history service's database, then installs this component as the global log handler.
 * publish() echoes each record to a console handler. When collection is enabled and the record
 * meets the minimum severity, publish() converts it to a BLogRecord and appends it. A record
 * stamped earlier than the history's last timestamp is re-stamped with that timestamp and gets its
 * real time added to the message. Stopping the service or clearing enabled puts a plain console
 * handler back and drops the history reference.
 */
package com.tridium.history.log;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.HistoryDeletedException;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.log.ConsoleLogHandler;
import javax.baja.log.Log;
import javax.baja.log.LogHandler;
import javax.baja.log.LogRecord;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * BLogHistoryService is the Log History service.
 */
public class BLogHistoryService extends BComponent implements BIService, LogHandler, BIHistorySource {


////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /**
   * Enabled should log history be collected?
   */
  public static final Property enabled = newProperty(0, true, null);
  /**
   * Read on each publish call; changing it while the component runs starts or stops collection
   * through changed().
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /**
   * Minimum Severity minimum severity level for logged messge to
   * be recorded in the log history.
   */
  public static final Property minimumSeverity = newProperty(0, BSeverity.message, null);
  /**
   * publish drops records whose integer severity is below this ordinal; with the default message
   * (ordinal 1), a severity 0 record is dropped and 1 or higher is kept.
   */
  public BSeverity getMinimumSeverity() { return (BSeverity)get(minimumSeverity); }
  public void setMinimumSeverity(BSeverity v) { set(minimumSeverity, v, null); }

  /**
   * History Config
   */
  public static final Property historyConfig =
    newProperty(0, new BHistoryConfig(
      BHistoryId.make("station", "LogHistory"),
      BTypeSpec.make("history", "LogRecord")), null);

  /**
   * The id set here is replaced at start by one built from the station's name, and the record type
   * is forced back to history:LogRecord.
   */
  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig)get(historyConfig); }

  public void setHistoryConfig(BHistoryConfig v) { set(historyConfig, v, null); }


  /**
   * Display the last record to have been fed the history system.
   */
  public static final Property lastRecord =
    newProperty(3, new BStringTrendRecord(), null);

  /**
   * Loaded from the history's last record when the history is initialized, then replaced by a copy
   * after each successful append in publish.
   */
  public BHistoryRecord getLastRecord() { return (BHistoryRecord)get(lastRecord); }

  public void setLastRecord(BHistoryRecord record) { set(lastRecord, record, null); }


  /**
   * Generates a test error.
   */
  public static final Action testError = newAction(0, null);
  public void testError() { invoke(testError, null, null); }


  /**
   * Generates a test error with an associated exception.
   */
  public static final Action testErrorEx = newAction(0, null);
  public void testErrorEx() { invoke(testErrorEx, null, null); }


  /**
   * Generates a test warning.
   */
  public static final Action testWarning = newAction(0, null);
  public void testWarning() { invoke(testWarning, null, null); }


  /**
   * Generates a test message.
   */
  public static final Action testMessage = newAction(0, null);
  public void testMessage() { invoke(testMessage, null, null); }


  /**
   * Generates a test trace message.
   */
  public static final Action testTrace = newAction(0, null);
  public void testTrace() { invoke(testTrace, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BLogHistoryService.class);

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Service started.
   */
  public void serviceStarted() {
    // Only adjusts lastRecord's flags; collection itself begins in started(), which repeats this
    // step.
    setFlags(lastRecord, getFlags(lastRecord) | 2);
  }

  /**
   * Component started.
   */
  public synchronized void started() {
    // Makes a repeated start a no-op; serviceStopped clears the flag so a later start initializes
    // the history again.
    if (serviceStarted) return;
    serviceStarted = true;
    setFlags(lastRecord, getFlags(lastRecord) | 2);
    BHistoryConfig config = getHistoryConfig();
    // Overwrites whatever record type and id were configured, so the history is always named after
    // this station and uses the history:LogRecord type.
    config.setRecordType(BTypeSpec.make("history", "LogRecord"));
    config.setId(BHistoryId.make(Sys.getStation().getStationName(), "LogHistory"));

    startCollecting();
  }

  /**
   * Appends this component's handle ord to the space's session ord; returns null when the
   * component is not in a space or the space has no session ord.
   */
  private final BOrd getSourceOrd() {
    BOrd base = null;
    BComponentSpace space = getComponentSpace();
    if (space == null) return null;
    base = space.getOrdInSession();
    if (base == null) return null;
    return BOrd.make(base, getHandleOrd());
  }

  /**
   * Points the config's source at this component and its time zone at the local zone, then creates
   * the history or reconfigures an existing one and keeps the fetched history for publish. Called
   * at start and again from publish when the history has been deleted or is missing.
   */
  private final void initHistory()
    throws ServiceNotFoundException {
    BHistoryId id;
    BHistoryConfig config = getHistoryConfig();
    config.setSource(BOrdList.make(getSourceOrd()));
    config.setTimeZone(BTimeZone.getLocal());
    id = config.getId();

    BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = historyService.getDatabase();
    if (!db.exists(id))
      db.createHistory(getHistoryConfig());
    else
      db.reconfigureHistory(getHistoryConfig());
    history = db.getHistory(id);
    // A failure reading the last record is only logged; the history obtained above stays in use.
    try
    {
      BHistoryRecord  lastrec;
      if ( (lastrec = history.getLastRecord()) != null )
        setLastRecord(lastrec);
    }
    catch(Exception e)
    {
      BHistoryService.logger.error("Could not initialize 'Last Record' property for LogHistoryService.", e);
    }


  }

  /**
   * Exceptions from initHistory are printed and the handler is installed anyway; publish then
   * skips records while history is null.
   */
  private final synchronized void startCollecting() {
    try {
      initHistory();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // From here on, log records go through publish instead of the previous handler.
    Log.install(this);
  }

  public synchronized void serviceStopped() {
    serviceStarted = false;
    stopCollecting();
  }

  private final synchronized void stopCollecting() {
    // The console handler is restored before the history is dropped, so log output still reaches
    // the console while collection is off.
    Log.install(new ConsoleLogHandler());
    history = null;
  }

  /**
   * Get the service type.
   */
  public Type[] getServiceTypes() { return serviceTypes; }

////////////////////////////////////////////////////////////////
// Action Handlers
////////////////////////////////////////////////////////////////

  public void doTestError() {
    BHistoryService.logger.error("LogHistoryService: Test Error");
  }

  public void doTestErrorEx() {
    try {
      throw new IllegalStateException("Test Test Test");
    }
    catch (Exception e) {
      BHistoryService.logger.error("LogHistoryService: Test Error w/Exception", e);
    }
  }

  public void doTestWarning() {
    BHistoryService.logger.warning("LogHistoryService: Test Warning");
  }

  public void doTestMessage() {
    BHistoryService.logger.message("LogHistoryService: Test Message");
  }

  public void doTestTrace() {
    BHistoryService.logger.trace("LogHistoryService: Test Trace");
  }

////////////////////////////////////////////////////////////////
// LogHandler
////////////////////////////////////////////////////////////////

  public void publish(LogRecord record) {
    // Runs before the checks below, so records keep reaching the console even when they are not
    // recorded.
    console.publish(record);

    if (!getEnabled() || !serviceStarted || history == null)
      return;
    
    BSeverity minSev = getMinimumSeverity();
    // With minimumSeverity warning (ordinal 2), a severity 1 record returns here and a severity 3
    // record goes on to be appended.
    if (record.severity < minSev.getOrdinal()) {
      return;
    }


    // Each call builds its own BLogRecord, so concurrent calls do not share one object; lastRecord
    // still gets a copy (see below).
    BLogRecord rec = BLogRecord.fromRecord(record);
    boolean recordAppended = false;
    boolean outOfOrder = false;

    try {
      // Done before the append so that a record older than the history's last timestamp is
      // re-stamped before it is written.
      outOfOrder = outOfOrderCheck(rec);
      history.append(rec);
      recordAppended = true;
    }
    catch (HistoryException ex) {
      // A deleted or missing history is rebuilt through initHistory and the append is retried
      // once. The check is rerun only if it has not already rewritten the record, so the note is
      // not added twice.
      if ((ex instanceof HistoryDeletedException) ||
          (ex instanceof HistoryNotFoundException)) {
        try {
          initHistory();
          if (!outOfOrder) {
            outOfOrderCheck(rec);
          }
          history.append(rec);
          recordAppended = true;
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      else
        ex.printStackTrace();
    }

    if (recordAppended) {
      // Stores a copy so the lastRecord slot does not share the appended record.
      setLastRecord((BHistoryRecord)rec.newCopy());
    }

  }

  /**
   * Acts only while running and only for the config this service owns.
   */
  public void historyConfigChanged(BHistoryConfig hc, Property p) {
    if (!isRunning()) return;
    if (hc != getHistoryConfig()) return;

    // reconfigure History Relevant Property
    ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase().reconfigureHistory(getHistoryConfig());
  }

///////////////////////////////////////////////////////////////
// Property callbacks
///////////////////////////////////////////////////////////////

  public void changed(Property p, Context cx)
  {
    if (!isRunning()) return;
    // Before the component runs, started() handles collection, so only changes made while running
    // toggle it here.
    if (p == enabled)
    {
      if (getEnabled())
        startCollecting();
      else
        stopCollecting();
    }
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  protected boolean outOfOrderCheck(BLogRecord rec) {
    // Returns false for an empty history or an in-order record. For an older record, it adds the
    // log.append.outOfOrder text with the original time to the message, sets the timestamp to the
    // last one and returns true. For example, with last 10:00:05 and record 10:00:03, the record
    // is stored at 10:00:05 and its message mentions 10:00:03. Any Throwable returns false.
    try {
      BAbsTime lastRecTime = history.getLastTimestamp();
      BAbsTime currRecTime = rec.getTimestamp();

      if (lastRecTime == null || lastRecTime.isNull()) {
        return false;
      }

      if (currRecTime.isBefore(lastRecTime)) {
        StringBuffer sb = new StringBuffer();
        sb.append(rec.getMessage()).append(" ");

        BHistoryConfig config = getHistoryConfig();
        BFacets fcts = null;
        // Builds the time facets from the config's timestampFacets, if present, plus the history
        // time zone and showSeconds. If this fails, fcts keeps whatever value it had reached,
        // possibly null.
        try {
          fcts = (BFacets)config.get("timestampFacets");
          BTimeZone tz = config.getTimeZone();
          fcts = (fcts == null) ?
                 BFacets.make("TimeZone", tz) :
                 BFacets.make(fcts, "TimeZone", tz);
          fcts = BFacets.make(fcts, "showSeconds", BBoolean.TRUE);
        }
        catch (Exception ex) {
        }
        sb.append(lex.getText("log.append.outOfOrder",
                    new Object[] {currRecTime.toString(fcts)}));

        rec.setMessage(sb.toString());
        rec.setTimestamp(lastRecTime);
        return true;
      }
      return false;
    }
    catch (Throwable ex) {
      return false;
    }
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("history.png");

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private final void initialize()
  {
    // Each instance owns its console handler, which publish forwards every received record to
    // first.
    serviceStarted = false;
    console = new ConsoleLogHandler();
  }

  public BLogHistoryService() { initialize(); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private boolean serviceStarted;

  private ConsoleLogHandler console;
  /**
   * Null while collection is stopped or after initHistory failed; publish checks it before
   * appending.
   */
  private BIHistory history;
  private static Lexicon lex = Lexicon.make("history");
  private static Type[] serviceTypes = new Type[]{TYPE};
}
