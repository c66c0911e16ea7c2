package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.agent.AgentList;
import javax.baja.control.BControlPoint;
import javax.baja.control.BPointExtension;
import javax.baja.history.BCollectionInterval;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BFormat;

/**
 * BHistoryExt is a base class for implementing complex history logging rules.
 */
public abstract class BHistoryExt
  extends BPointExtension
  implements BIHistorySource
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final Property status            = newProperty(3, BStatus.ok, null);
  public static final Property faultCause        = newProperty(3, "", null);
  public static final Property enabled           = newProperty(64, false, null);
  public static final Property activePeriod      = newProperty(0, new BBasicActivePeriod(), null);
  public static final Property active            = newProperty(3, false, null);
  public static final Property historyName        = newProperty(0, BFormat.make("%parent.name%"), null);
  public static final Property historyNameFormat = newProperty(6, BFormat.make("%parent.name%"), null);
  public static final Property historyConfig      = newProperty(0, new BHistoryConfig(), null);
  public static final Property lastRecord        = newProperty(3, new BStringTrendRecord(), null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public java.lang.String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(java.lang.String v) { setString(faultCause, v, null); }

  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public BActivePeriod getActivePeriod() { return (BActivePeriod)get(activePeriod); }
  public void setActivePeriod(BActivePeriod v) { set(activePeriod, v, null); }

  public boolean getActive() { return getBoolean(active); }
  public void setActive(boolean v) { setBoolean(active, v, null); }

  public BFormat getHistoryName() { return (BFormat)get(historyName); }
  public void setHistoryName(BFormat v) { set(historyName, v, null); }

  public BFormat getHistoryNameFormat() { return (BFormat)get(historyNameFormat); }
  public void setHistoryNameFormat(BFormat v) { set(historyNameFormat, v, null); }

  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig)get(historyConfig); }
  public void setHistoryConfig(BHistoryConfig v) { set(historyConfig, v, null); }

  public BHistoryRecord getLastRecord() { return (BHistoryRecord)get(lastRecord); }
  public void setLastRecord(BHistoryRecord v) { set(lastRecord, v, null); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public static final Action updateHistoryId = newAction(16, null);

  public void updateHistoryId() { invoke(updateHistoryId, null, null); }
  public void doUpdateHistoryId() {
    String hisName = resolveHistoryName();
    BHistoryConfig config = getHistoryConfig();
    BHistoryId curId = config.getId();
    // Uses the same station name and escaped history name as initHistory, so a difference means
    // the name resolves differently now.
    BHistoryId newId = BHistoryId.make(Sys.getStation().getStationName(), hisName);

    //reset init if name change is detected.
    if (!curId.equals(newId)) initHistory();
  }

  public static final Action syncConfig = newAction(20, null);

  public void syncConfig() { invoke(syncConfig, null, null); }
  public synchronized void doSyncConfig() {
    if (initHistorySuccessful) {
      BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase database = service.getDatabase();
      database.reconfigureHistory(getHistoryConfig());
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Log log = Log.getLog("history.ext");

////////////////////////////////////////////////////////////////
// Activate
////////////////////////////////////////////////////////////////

  /** Activate */
  public static final Action activate = newAction(20, null);

  /** Activate */
  public void activate() { invoke(activate, null, null); }

  /** Activate */
  public void doActivate()
  {
    // Marks the next appended record as the first since activation.
    start = true;

    try
    {
      BAbsTime now = BAbsTime.make();
      setActive(true);

      if (getActivePeriod().isAlwaysActive())
      {
        // An always-active period is treated as having begun at midnight today.
        BAbsTime start = now.timeOfDay(0, 0, 0, 0);
        activated(start, now, getParentPoint().getStatusValue());
      }
      else
      {
        BAbsTime start = getActivePeriod().getActiveStart(now);
        activated(start, now, getParentPoint().getStatusValue());
      }

      // Schedules the matching deactivation, or deactivates at once if the period has already
      // ended.
      scheduleDeactivation();
    }
    catch (HistoryException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new HistoryException(e);
    }

  }

  /** Activated */
  protected abstract void activated(BAbsTime start, BAbsTime now, BStatusValue value)
    throws IOException;

////////////////////////////////////////////////////////////////
// Deactivate
////////////////////////////////////////////////////////////////

  /** Deactivate */
  public static final Action deactivate = newAction(20, null);

  // loaded after the last slot (activate, deactivate), as the type introspector requires
  public static final Type TYPE = Sys.loadType(BHistoryExt.class);

  /** Deactivate */
  public void deactivate() { invoke(deactivate, null, null); }

  /** Deactivate */
  public void doDeactivate()
  {
    try
    {
      setActive(false);
      BAbsTime now = BAbsTime.make();
      deactivated(now, getParentPoint().getStatusValue());
      // Deactivation always schedules the next activation, keeping exactly one pending ticket.
      scheduleActivation();
    }
    catch (HistoryException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new HistoryException(e);
    }
  }

  /** Deactivate */
  protected abstract void deactivated(BAbsTime now, BStatusValue value)
    throws IOException;

////////////////////////////////////////////////////////////////
// Point Status Change
////////////////////////////////////////////////////////////////

  @Override
  public void onExecute(BStatusValue statusValue, Context cx)
  {
    syncFacets();
    // syncFacets runs before the guards so facet changes are tracked even when disabled or not yet
    // steady.
    if (!getEnabled()) return;
    if (!Sys.atSteadyState()) return;
    if (!isRunning()) return;

    BAbsTime now = BAbsTime.make();

    if (getActive())
    {
      try
      {
        pointChanged(now, statusValue);
      }
      catch (HistoryException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new HistoryException(e);
      }
    }
  }

  /** Handle the point changed event based on active period */
  public abstract void pointChanged(BAbsTime now, BStatusValue value)
    throws Exception;

////////////////////////////////////////////////////////////////
// BPointExtension overrides
////////////////////////////////////////////////////////////////

  @Override
  public boolean requiresPointSubscription() {
    // Disabled extensions do not need the point to stay subscribed.
    if (!getEnabled()) return false;
    return true;
  }

  public void checkPointSubscription()
  {
    BControlPoint point = getParentPoint();
    if (point != null) point.checkExtensionsRequireSubscription();
  }

  public void updateStatus() {
    BStatus status;
    String faultCause = "";

    // determine status and faultCause
    if (!getEnabled())
    {
      status     = BStatus.disabled;
      faultCause = "";
    } else
    if (!getHistoryConfig().getId().isValid())
    {
      status     = BStatus.fault;
      faultCause = "Invalid history name.";
    } else
    if (!initHistorySuccessful)
    {
      // only the status is updated, the fault cause is left as is
      setStatus(BStatus.makeDisabled(getStatus(), false));
      return;
    } else
    if (nextValidThreshold != null)
    {
      status     = BStatus.fault;
      faultCause = "Cannot append out-of-order or duplicate record. This could occur on a backwards system clock change. " +
                   "Next append can occur after " + nextValidThreshold;
    } else
    {
      status     = BStatus.ok;
      faultCause = "";
    }

    // update status and faultCause
    setStatus(status);
    setFaultCause(faultCause);
  }

  public void changed(Property p, Context cx) {
    // Changes applied while decoding or before the component runs are ignored; so is every change
    // if no history service is installed.
    if (cx == Context.decoding) return;
    if (!isRunning()) return;

    BHistoryService service = null;
    try {
      service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    } catch (ServiceNotFoundException ex) {
      return;
    }

    // enabled
    if (p.equals(enabled)) {
      boolean enabled = getEnabled();
      if (enabled) {
        init();
      } else {
        // Disabling cancels any pending activation or deactivation and drops the history reference
        // so append stops writing.
        if (ticket != null) {
          ticket.cancel();
          ticket = null;
        }
        history = null;
        checkPointSubscription();
        updateStatus();
      }
    } else

    // name
    if (p.equals(historyName))
    {
      if (inInit) return;
      initHistory();
    } else

    // activePeriod
    if (p.equals(activePeriod))
    {
      boolean enabled = getActive();
      // If the stored active flag disagrees with the new period at this moment, switch now;
      // otherwise only reschedule the next activation.
      boolean correctSetting = getActivePeriod().isActive(BAbsTime.make());

      try {
        if (enabled != correctSetting)
        {
          if (ticket != null){
            ticket.cancel();
            ticket = null;
          }

          if (correctSetting)
            activate();
          else
            deactivate();
        } else {
          scheduleActivation();
        }
      }
      catch (HistoryException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new HistoryException(e);
      }

    } else

    // prevent the status from changing due to this property change
    if (p.equals(status) || p.equals(faultCause)) {

    } else {
      updateStatus();
    }
  }

  public BOrd getSourceOrd()
  {
    BComponentSpace containerSpace = getComponentSpace();
    if (containerSpace == null) return null;
    BOrd spaceOrd = containerSpace.getOrdInSession();
    if (spaceOrd == null) return null;
    BOrd slotOrd  = getSlotPathOrd();
    BOrd sourceOrd = BOrd.make(spaceOrd, slotOrd);
    return sourceOrd;
  }

  /**
   * The methods always returns true, subclasses can override as needed.
   */
  protected boolean isSiblingLegal(BComponent sibling) { return true; }

  @Override
  public void started()
    throws Exception
  {
    super.started();

    //ensure last record property is new all the time
    setFlags(lastRecord, getFlags(lastRecord) | 2);

    //update active property based on the active period.
    setActive(this.getActivePeriod().isActive(BAbsTime.make()));

    Type recordType = getRecordType();
    // Subclasses must produce trend records; append and facet syncing cast to BTrendRecord.
    if (!recordType.is(BTrendRecord.TYPE))
    {
      throw new HistoryException("Record type must be a trend record. " +
                                 "(actual type = " + recordType.getTypeSpec() + ')');
    }

    BHistoryConfig config = getHistoryConfig();
    if (!config.getRecordType().equals(recordType.getTypeSpec()))
    {
      config.setRecordType(recordType.getTypeSpec());
    }

    syncFacets();
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  @Override
  public void descendantsStarted()
    throws Exception
  {
    super.descendantsStarted();

    //ensure last record property is new all the time
    setFlags(lastRecord, getFlags(lastRecord) | 2);

    init();
  }

  @Override
  public void stopped()
          throws Exception
  {
    super.stopped();

    history = null;
  }

  /**
   * Initialize the history and schedule the activation.
   */
  private final void init() {

    //update history extension facets on start.
    syncFacets();

    if (getEnabled()) {
      try {
        initHistory();
        checkPointSubscription();
      } catch (Exception ex) {
        setFault(ex);
        return;
      }
    }
    updateStatus();

    try {
      scheduleActivation();
    } catch (HistoryException e) {
      throw e;
    } catch (Exception e) {
      throw new HistoryException(e);
    }

  }

////////////////////////////////////////////////////////////////
// Init
////////////////////////////////////////////////////////////////

  /**
   * Create the history if it does not already exist.
   */
  private final synchronized void initHistory()
    throws ServiceNotFoundException
  {
    //set to false at onset of init, only set to true at end of successful init.
    initHistorySuccessful = false;

    if (!getEnabled()) return;

    try {

     // inInit suppresses the historyName change callback so that setting historyName here does not
     // recurse into initHistory.
     inInit = true;

      //If the history config carries a history name, it is moved into the
      //historyName property and cleared from the config.
      BFormat historyNameFormat = getHistoryNameFormat();
      // A non-empty name carried in the config takes precedence: it is cleared from the config and
      // becomes historyName, so this migration runs at most once per config value.
      String tag = getHistoryConfig().getHistoryName();
      if (tag.length() != 0)
      {
        getHistoryConfig().setHistoryName("");
        setHistoryNameFormat(BFormat.DEFAULT);
        if (!tag.equals(historyNameFormat.format(this)))
        {
          setHistoryName(BFormat.make(tag));
        } else {
          setHistoryName(historyNameFormat);
        }
      }

      inInit = false;

      // update the history
      BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase database = service.getDatabase();
      BHistoryConfig config = getHistoryConfig();
      BOrdList sourceOrdList = BOrdList.make(getSourceOrd());
      BOrd     handleOrd     = getHandleOrd();
      if (!config.getSource().equals(sourceOrdList))
      {
        config.setSource(sourceOrdList);
      }
      if (!config.getSourceHandle().equals(handleOrd))
      {
        config.setSourceHandle(handleOrd);
      }
      if (!config.getTimeZone().equals(BTimeZone.getLocal()))
      {
        config.setTimeZone(BTimeZone.getLocal());
      }

      // create the id
      String historyName = resolveHistoryName();
      BHistoryId.validateName(historyName);
      String stationName = Sys.getStation().getStationName();
      BHistoryId id = BHistoryId.make(stationName, historyName);

      //stashing away the old id.
      BHistoryId oldId = config.getId();

      //check if history name has changed for attached history ext.
      if (!oldId.getHistoryName().equals(id.getHistoryName()) &&
          !oldId.isNull())
      {
        renameAttachedHistory(database, oldId, id);
      }

      //set the new history id if it differs.
      if (!oldId.equals(id))
      {
        config.setId(id);
        oldId = id;
      }

      //copy facets to history config
      BFacets pointFacets = getParentPoint().getFacets();

      // Create a virtual facets slot to make it work with history extension.
      BTrendRecord trendRecord = (BTrendRecord)config.makeRecord();
      // The facets slot is named after the record value property plus "Facets", e.g. a "value"
      // property gives "valueFacets".
      String recordSlotName = trendRecord.getValueProperty().getName();
      String facetSlotName = recordSlotName + "Facets";
      Property facetProp = config.loadSlots().getProperty(facetSlotName);
      if (facetProp == null) {
        config.add(facetSlotName, pointFacets);
      } else {
        BFacets configFacets = (BFacets) config.get(facetProp);
        if (!configFacets.equals(pointFacets)) {
          config.set(facetProp, pointFacets);
        }
      }

      //subclass method init config
      initConfig(config);

      // An absent history is created; an existing one is accepted only if its single source
      // resolves to this extension or to nothing, otherwise the id is a duplicate.
      if (!database.exists(oldId) && getEnabled())
      {
        database.createHistory(config);
      } else if (database.exists(oldId)) {

        //check if duplicate id is detected
        BOrdList dupOrds = database.getHistory(oldId).getConfig().getSource();
        if (dupOrds.size() != 1) throw new HistoryException("Duplicate history id: " + config.getId() + ". Source mismatch.");
        BOrd dupOrd = dupOrds.get(0);
        BObject that = null;
        try
        {
          // Resolution failure is treated like an unresolvable source, which lets this extension
          // adopt the history.
          that = dupOrd.resolve(this).get();
        }
        catch (Exception ignore)
        {
        }

        if (that == null || that == this)
        {
          //update the database if the config has changed
          database.reconfigureHistory(config);
          try
          {
            BHistoryRecord lastRec = database.getHistory(oldId).getLastRecord();
            if (lastRec != null) setLastRecord(lastRec);
          }
          catch (Exception e)
          {
            log.error("Could not initialize 'Last Record' property for history ext " + this.toPathString(), e);
          }
        }
        else
        {
          throw new HistoryException("Duplicate history id: " + config.getId());
        }
      }

      // The history reference is only taken while enabled; a null result from the database is
      // treated as a fault, not as a missing history.
      if (getEnabled())
      {
        //get the history reference once the history is successfully updated.
        history = database.getHistory(oldId);
        if (history == null)
        {
          throw new HistoryException("Cannot open history: " + oldId);
        }
      }
    } catch (Exception ex) {
      setFault(ex);
      return;
    }

    //at this point, the history config and history has been initialized.
    setFault(false, "");

    //finally, set the init success boolean to true.
    if (getEnabled()) {
      initHistorySuccessful = true;
    }
  }

  /**
   * Subclasses can override as needed.
   */
  protected void initConfig(BHistoryConfig config) {}

  /**
   * Called when the history config changes.
   */
  public void historyConfigChanged(BHistoryConfig config, Property prop)
  {
    if (!isRunning()) return;

    BHistoryConfig hisConfig = getHistoryConfig();
    // Ignores config objects other than this extension's own history config.
    if (config != hisConfig) return;

    updateStatus();
    syncConfig();
  }

  /**
   * Rename the history attached to this extension from oldId to newId.
   * If newId already exists and is attached to this extension, the
   * rename is skipped; if it belongs to another source, an exception
   * is thrown.
   */
  private final void renameAttachedHistory(BHistoryDatabase database,
                                     BHistoryId oldId,
                                     BHistoryId newId)
  {
    //first deal with the case where the newId exists.
    BIHistory him = database.getHistory(newId);
    if (him != null)
    {

      //this is only valid if newId is only attached to this ext
      BHistoryConfig config = him.getConfig();
      BOrdList sourcess = config.getSource();
      BOrd sourceHandle = config.getSourceHandle();

      //newId maps to some other source.
      if (sourcess.size() != 1 || (!sourceHandle.isNull() && !sourceHandle.equals(getHandleOrd())))
      {
        throw new HistoryException("Cannot rename attached history.  The target id is already in use.");
      }
      else
      {
        //newId belongs to this ext, so new data is written to it.
        log.warning("Rename failed for " + oldId + ".  New data will be written to " + newId);
        return;
      }
    }

    BIHistory confThis = database.getHistory(oldId);
    if (confThis == null) return;

    BHistoryConfig config = confThis.getConfig();
    BOrdList sourcess = config.getSource();
    BOrd sourceHandle = config.getSourceHandle();

    //only rename if oldId is mapped to this point or unattached
    if (sourcess.size() != 1) return;

    if (!sourceHandle.isNull() && !sourceHandle.equals(getHandleOrd()))
    {
      return;
    }

    database.renameHistory(oldId, newId.getHistoryName());
  }

////////////////////////////////////////////////////////////////
// Source Value Handling
////////////////////////////////////////////////////////////////

  /**
   * Record history data.
   */
  public final void append(BTrendRecord rec)
    throws IOException, HistoryException
  {
    if (!getEnabled()) return;
    if (!isRunning()) return;
    if (!Sys.atSteadyState()) return;

    //mark the first record appended since activation with trend flag 1
    if (start)
    {
      rec.setTrendFlags(rec.getTrendFlags().set(1, true));
    }

    // Runs at most twice: a HistoryNotFoundException on the first pass reinitialises the history
    // and retries once, every other exit breaks out of the loop.
    dance: for(int i=0; i<2; ++i)
    {
      try
      {
        synchronized(this)
        {
          // A null history, as after stop or disable, is reopened lazily here; initHistory may
          // still leave it null, in which case nothing is appended.
          if (history == null) initHistory();

          if (history != null) {
            // The lock covers the timestamp check and the append so concurrent appends cannot pass
            // the same last timestamp.
            BHistoryConfig cfg = getHistoryConfig();
            BCollectionInterval interval = cfg.getInterval();

            BRelTime beforeTime;
            if (interval.isIrregular())
            {
              //if irregular reject anything out of order
              beforeTime = BRelTime.make(0L);
            } else {
              //if regular, reject anything that is not more than 1/2 an interval
              //after the last timestamp
              beforeTime = BRelTime.make(interval.getInterval().getMillis() / 2);
            }

            BAbsTime newTimestamp = rec.getTimestamp();
            BAbsTime lastTimestamp = history.getLastTimestamp();
            // Accept the record only if it is strictly after lastTimestamp plus beforeTime, e.g.
            // with a 60 s regular interval and last at 10:00:00, 10:00:30 is rejected and 10:00:31
            // accepted; an irregular interval rejects equal or earlier timestamps.
            if (lastTimestamp == null ||
                lastTimestamp.isNull() ||
                newTimestamp.isAfter(lastTimestamp.add(beforeTime)))
            {
              nextValidThreshold = null;
            }
            else
            {
              // A non-null threshold both blocks this append and makes updateStatus report a fault
              // naming the time after which appends can resume; it clears on the next accepted
              // timestamp.
              nextValidThreshold = lastTimestamp;
            }

            if (nextValidThreshold == null) {
              //append the record if the timestamps are valid.
              history.append(rec);
              // Only the first successful append after activation gets trend flag 1, because start
              // is cleared here and set again in doActivate.
              start = false;

              //set the last record with a copy
              setLastRecord((BHistoryRecord)rec.newCopy());
            }
          }
        }
        // Status is refreshed outside the lock so that a cleared or newly set nextValidThreshold
        // shows up in status and faultCause.
        if (history != null) updateStatus();
        break dance;
      }
      catch (HistoryNotFoundException nnfe)
      {
        //reinitialize the history and retry once
        if (i == 0)
        {
          initHistory();
          continue dance;
        }

        //set fault and only throw if the history was not previously in fault.
        boolean wasFault = getStatus().isFault();
        // Capture the fault state before setFault so that repeated failures only update status
        // instead of throwing on every append.
        setFault(nnfe);
        if (!wasFault) {
          throw nnfe;
        }
        break dance;
      }
      catch (Exception e)
      {
        //set fault and only throw if the history was not previously in fault.
        boolean wasFault = getStatus().isFault();
        setFault(e);
        if (!wasFault) {
          if (e instanceof HistoryException)
          {
            throw (HistoryException)e;
          }
          else
          {
            throw new HistoryException(e);
          }
        }
        break dance;
      }
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Get the history reference
   */
  public BIHistory getHistory()
  {
    return history;
  }

  /**
   * Resolve the history name using the historyName property.
   */
  public String resolveHistoryName()
  {
    BFormat format = getHistoryName();
    String his = format.format(this);

    //escape name prior to init.
    String unEsc = SlotPath.unescape(his);

    String his2 = SlotPath.escape(unEsc);
    return his2;
  }

  public abstract Type getRecordType();

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  /**
   * Activate now if in the active period, otherwise schedule the next activation.
   */
  private final void scheduleActivation()
    throws IOException
  {
    // Cancel first so at most one activation or deactivation ticket is pending.
    if (ticket != null) {
      ticket.cancel();
      ticket = null;
    }

    BActivePeriod ap = getActivePeriod();
    // A never-active period schedules nothing and leaves the extension in its current state.
    if (ap.isNeverActive()) return;

    BAbsTime now = BAbsTime.make();
    if (ap.isActive(now)) {
      activate();
    } else {
      BAbsTime t = ap.getNextActive(now);
      // A null next time means no future activation, so no ticket is scheduled.
      if (t != null) {
        if (log.isTraceOn()) log.trace(getSlotPath() + ": next active " + t.toString(BHistoryRecord.TIMESTAMP_FACETS));
        ticket = Clock.schedule(this, t, activate, null);
      }
    }
  }

  /**
   * Schedule the next deactivation if in the active period, otherwise deactivate now.
   */
  private final void scheduleDeactivation()
    throws IOException
  {
    if (ticket != null)
    {
      ticket.cancel();
      ticket = null;
    }

    BActivePeriod ap = getActivePeriod();
    if (ap.isNeverActive()) return;

    BAbsTime now = BAbsTime.make();
    if (ap.isActive(now))
    {
      BAbsTime t = ap.getNextInactive(now);
      if (t != null) {
        if (log.isTraceOn()) log.trace(getSlotPath() + ": next inactive " + t.toString(BHistoryRecord.TIMESTAMP_FACETS));
        ticket = Clock.schedule(this, t, deactivate, null);
      }
    }
    else
    {
      deactivate();
    }
  }


  /**
   * Set the fault status and the fault cause of the history extension.
   */
  private final void setFault(boolean fault, String cause) {
    setStatus(BStatus.makeFault(getStatus(), fault));
    setFaultCause(cause);
  }

  private final void setFault(Throwable e) {
    // HistoryException messages become the fault cause only; other throwables are also logged with
    // the history id.
    if (!(e instanceof HistoryException)) log.error(getHistoryConfig().getId().toString(), e);
    String cause = e.getMessage();
    // Falls back to the class name so faultCause is never empty for a fault.
    if (cause == null || cause.length() == 0) cause = e.getClass().getName();
    setStatus(BStatus.makeFault(getStatus(), true));
    setFaultCause(cause);
  }

  /**
   * Sync the facets of the parent control point
   */
  private final void syncFacets() {

    // check history config record facets
    BFacets pointFacets = getParentPoint().getFacets();

    //break out of synch since the facets have not changed.
    if (localFacets != null && pointFacets == localFacets) return;

    //reset the facets cache
    localFacets = pointFacets;

    // sync history config record facets
    BHistoryConfig config = getHistoryConfig();

    //no record type defined yet, nothing to sync.
    if (config.getRecordType().isNull()) {
      return;
    }

    BTrendRecord trendRecord = (BTrendRecord)config.makeRecord();
    String recSlotName = trendRecord.getValueProperty().getName();
    String facetSlotName = recSlotName + "Facets";
    Property facetProp = config.loadSlots().getProperty(facetSlotName);

    if (facetProp == null) {
      config.add(facetSlotName, pointFacets);
    } else {
      BFacets configFacets = (BFacets) config.get(facetProp);
      if (!configFacets.equals(pointFacets)) {
        config.set(facetProp, pointFacets);
      }
    }
  }

  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    // Places the property sheet first in the agent list.
    agents.toTop("workbench:PropertySheet");
    return agents;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private boolean start = true;
  private BIHistory history;
  private Clock.Ticket ticket;
  private boolean initHistorySuccessful = false;
  private BFacets localFacets;
  private boolean inInit = false;
  private BAbsTime nextValidThreshold = null;

}
