/*
 * Imports a remote oBIX history into the local history database. An execute request passes through
 * post, which checks the fault, disabled, down and idle states, then postExecute, which hands an
 * ArchiveInvocation to the owning device ext. doExecute then sends an obix:HistoryFilter to the
 * href, asking only for records newer than the last local timestamp. It checks the response href
 * and record info, lets updateConfig derive the record type, time zone and value facets, creates
 * or reconfigures the local history, and appends each record. A license check at steady state or
 * on enable can set a fatal fault that makes every later execute fail.
 */
package com.tridium.obix.driver.history;

import com.tridium.history.SchemaChangeException;

import java.util.TimeZone;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.util.BDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.log.Log;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.IFuture;

import obix.Abstime;
import obix.Contract;
import obix.List;
import obix.Obj;
import obix.Str;
import obix.Uri;

/**
 * A history import which reads a history from an oBIX server
 * into the local history database.
 */
public class BObixHistoryImport extends BHistoryImport implements BIStatus
{

////////////////////////////////////////////////////////////////
// Property "href"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>href</code> property.
   * @see com.tridium.obix.driver.history.BObixHistoryImport#getHref
   * @see com.tridium.obix.driver.history.BObixHistoryImport#setHref
   */
  public static final Property href = newProperty(0, "", null);

  /**
   * Get the <code>href</code> property.
   * @see com.tridium.obix.driver.history.BObixHistoryImport#href
   */
  public String getHref() { return getString(href); }

  /**
   * Set the <code>href</code> property.
   * @see com.tridium.obix.driver.history.BObixHistoryImport#href
   */
  public void setHref(String v) { setString(href, v, null); }

////////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryImport.class);

  /**
   * The license check is queued on the network instead of run inline, and only when the import is
   * enabled; the hImportAtSteadyState hook runs afterwards either way.
   */
  public final void atSteadyState()
    throws Exception
  {
    super.atSteadyState();
    if (!isDisabled())
    {
      getObixNetwork().enqueue(
        new Runnable() {
          public void run()  { checkObixLicense(); }
        }
      );
    }
    hImportAtSteadyState();
  }

  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);
    // Property changes before the component is running are ignored, so the license check only runs
    // here on a live import.
    if (!isRunning()) return;

    // Re-enabling an import repeats the license check on the calling thread; nothing happens if it
    // already passed.
    if (prop.equals(BObixHistoryImport.enabled) && !isDisabled())
    {
      checkObixLicense();
    }
  }

  /**
   * Empty hook called at the end of atSteadyState for subclasses to override.
   */
  protected void hImportAtSteadyState() throws Exception
  {
  }

  public void doExecute()
  {
    // Once configFatal has run, every execute fails at once with the stored cause; only initFields
    // clears this flag.
    if (fatalFault)
    {
      executeFail(fatalFaultCause);
      return;
    }

    if (getHistoryId().isNull())
    {
      executeFail("History id is null.");
      return;
    }

    BIHistory hist = null;
    BHistoryDatabase historyDb;
    BHistoryId histId = null;
    BAbsTime lastTimestamp = null;

    executeInProgress();
    // respObj starts as a placeholder Str so the catch block can dump something if the invoke
    // itself throws.
    Obj respObj = new Str("empty");
    try
    {
      historyDb = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
      if (historyDb == null)
      {
        executeFail("Local history database not available.");
        return;
      }
      // The shorthand history id is resolved against the client's name to get the id used in the
      // local database.
      histId = getHistoryId().fromShorthand(getObixClient().getName());

      if (historyDb.exists(histId))
      {
        hist = historyDb.getHistory(histId);

        lastTimestamp = hist.getLastTimestamp();
      }

      Uri uri;
      Obj reqObj;
      reqObj = new Obj();
      String histHref = getHref();
      // The href is given a trailing slash, e.g. "/obix/histories/a" becomes "/obix/histories/a/",
      // so the suffix check on the response matches.
      if (!histHref.endsWith("/"))
      {
        histHref = histHref + '/';
      }
      reqObj.setIs(new Contract("obix:HistoryFilter"));
      // The filter starts one millisecond after the newest local record, e.g. last stored at 1000
      // ms gives start 1001, so that record is not fetched again; with no local history the whole
      // history is requested.
      if (lastTimestamp != null)
      {
        reqObj.add(
          new Abstime(
            "start",
            lastTimestamp.getMillis() + 1));
      }
      uri = new Uri(histHref);

      respObj = getObixClient().obixInvoke(uri, reqObj);

      // A response is accepted if its href path is "/" or ends with the requested path; anything
      // else fails the execute without touching the history.
      if (!respObj.getHref().getPath().equals("/")	&&
            !(respObj.getHref().getPath().endsWith(histHref)))
      {
        getLog().trace(
          "Mismatch: returned href ["
          + respObj.getHref().getPath()
          + "] doesn't equal requested href ["
          + histHref + "]\n"
        );

        executeFail("Mismatch: respHref != reqHref");
        return;
      }

      Obj recInfoObj = respObj.get("recInfo");
      String info = null;
      if (recInfoObj != null)
      {
        info = recInfoObj.getStr();
      }
      // On a record-info mismatch this execute fails, but the new info is stored, so the next
      // execute accepts records of the new kind.
      if ((recordInfo != null) && !recordInfo.equals(info))
      {
        getLog().trace(
          "Record type mismatch on "
          + this
          + " (id="
          + histId
          + ") [" + getHref() + "]: "
          + "Incoming record info "
          + info
          + " does not match current record info "
          + recordInfo);
        executeFail("Record Type mismatch");
        recordInfo = info;
        return;
      }
      recordInfo = info;

      Obj dataObj = respObj.get("data");
      Obj[] dataObjList = dataObj.list();

      int recCount = dataObjList.length;
      // An empty data list counts as success and leaves the local history and config untouched.
      if ((dataObjList == null) || (recCount == 0))
      {
        executeOk();
        return;
      }

      BHistoryConfig config = new BHistoryConfig();
      config.setId(histId);

      // updateConfig sets the record type and time zone on config and adds or merges the
      // valueFacets entry in the config overrides, which is read back on the next line.
      updateConfig(respObj, config);
      BFacets vf = (BFacets)getConfigOverrides().get("valueFacets");

// On the first execute, resolve the range and units uris in the value facets
      if (firstExecute)
      {
        // The bool, enum and units uris in the value facets are resolved only once per instance,
        // because firstExecute is reset only by the constructor.
        firstExecute = false;

        if ((vf != null))
        {
          String boolUri = vf.gets("boolUri", null);
          if (boolUri != null)
          {
            BFacets bVF = getObixClient().makeBoolRange(new Uri(boolUri));
            if (bVF != null)
              {vf = BFacets.make(vf, bVF);}
          }
          String enumUri = vf.gets("enumUri", null);
          if (enumUri != null)
          {
            BEnumRange er = getObixClient().makeEnumRange(new Uri(enumUri));
            if (er != null) {vf = BFacets.make(vf, "range", er);}
          }
          String unitsUri = vf.gets("unitsUri", null);
          if (unitsUri != null)
          {
            BUnit units = getObixClient().makeUnits(new Uri(unitsUri));
            if (units != null) {vf = BFacets.make(vf, "units", units);}
          }
        }
        // The resolved facets are written back to the overrides so later executes reuse them
        // without new requests to the server.
        getConfigOverrides().set("valueFacets", vf);
      }

      // makeLocalConfig builds the config actually stored, from the config derived from the
      // response and the overrides.
      BHistoryConfig thisConfig = makeLocalConfig(config);
      if (hist == null)
      {
        try
        {
          getLog().trace("Creating db history for href " + getHref()
            + " with config:" + thisConfig
            + " {id=" + thisConfig.getId()
            + "; rectype=" + thisConfig.getRecordType()
            + "; schema=" + thisConfig.getSchema() + '}');
          try
          {
            getLog().trace("current config type:"
              + historyDb.getHistory(getHistoryId()).getConfig().getRecordType()
              + " schema=" + historyDb.getHistory(getHistoryId()).getConfig().getSchema());
          }
          catch (Exception e)
          {
            getLog().trace("Cannot show old config type:" + e);
          }

          try
          {
            getLog().trace("new config type:"
              + thisConfig.getRecordType()
              + "; schema=" + thisConfig.getSchema());
          }
          catch (Exception e)
          {
            getLog().trace("Cannot show old config type:" + e);
          }
          // The history is created and then fetched again so that records can be appended to it
          // below.
          historyDb.createHistory(thisConfig);
          hist = historyDb.getHistory(histId);
        }
        catch (SchemaChangeException exp)
        {
           // A schema change is logged with the current and new configs, then rethrown to the
           // outer catch, which fails the execute.
           getLog().trace("SchemaChangeException for href " + getHref()
              + " [id=" + getHistoryId() + ']' + exp, exp);
          try
          {
            getLog().trace("current config type:"
              + historyDb.getHistory(getHistoryId()).getConfig().getRecordType()
              + " schema=" + historyDb.getHistory(getHistoryId()).getConfig().getSchema());
          }
          catch (Exception e)
          {
            getLog().trace("Cannot show old config type:" + e);
          }

          try
          {
            getLog().trace("new config type:"
              + thisConfig.getRecordType()
              + "; schema=" + thisConfig.getSchema());
          }
          catch (Exception e)
          {
            getLog().trace("Cannot show old config type:" + e);
          }
          throw exp;
        }

      }
      else
      {
        // This flag only controls the trace logging; reconfigureHistory runs for an existing
        // history whether or not the record type changed.
        boolean reconfigure = true;
        try  //check if record type actually changed (as opposed to schema or other)
        {
          if
            (
              (
                historyDb.getHistory(getHistoryId())
                  .getConfig()
                  .getRecordType()
              )
              .equals
              (
                thisConfig.getRecordType()
              )
            )
          {
            reconfigure = false;
          }
        }
        catch (Exception e)
        {
          // If the record types cannot be compared, reconfigure stays true, so the diagnostic
          // trace is still written.
          getLog().trace(
            "Check history config for oBIX history import on " + getHref()
            + ": Could not determine config change:" + e
          );
        }
        if (reconfigure && (getLog().isTraceOn()))
        {
          getLog().trace("Reconfigure history for href " + getHref()
            + " [id=" + getHistoryId() + "]; resp href="
            + respObj.getHref().getPath());

          getLog().trace("response data:" + dataObj);
          dataObj.dump();
          getLog().trace("response data:" + dataObj);
          dataObj.dump();
          try
          {
            getLog().trace("current config type:"
              + historyDb.getHistory(getHistoryId()).getConfig().getRecordType()
              + " schema=" + historyDb.getHistory(getHistoryId()).getConfig().getSchema());
          }
          catch (Exception e)
          {
            getLog().trace("Cannot show old config type:" + e);
          }

          try
          {
            getLog().trace("new config type:"
              + thisConfig.getRecordType()
              + "; schema=" + thisConfig.getSchema());
          }
          catch (Exception e)
          {
            getLog().trace("Cannot show old config type:" + e);
          }
        }
        // An existing history is always reconfigured with the freshly built config before the new
        // records are appended.
        historyDb.reconfigureHistory(thisConfig);
      }

      Obj recObj;
      Abstime absTs;
      BHistoryRecord rec;

      // The time zone is resolved from the first record that has a timestamp and then reused for
      // every later record.
      BTimeZone bTZ = null;
      BStatusValue sv;

      for (int i = 0; i < recCount; i++)
      {
        recObj = dataObjList[i];

        // Each record is created from the config, so its class matches the record type chosen in
        // updateConfig.
        rec = thisConfig.makeRecord();

//Set timestamp on rec
        absTs = (Abstime)recObj.get("timestamp");
        // A record with no timestamp keeps whatever timestamp makeRecord gave it.
        if (absTs != null)
        {
          if (bTZ == null)
          {
            TimeZone tz = absTs.getTimeZone();
            bTZ = BTimeZone.getTimeZone(tz.getID());
            if (bTZ == null)
            {
              // An unknown zone id is built from the raw offset alone, so daylight saving rules
              // are not carried over.
              bTZ = BTimeZone.make(tz.getID(), tz.getRawOffset());
            }
          }
          rec.setTimestamp(BAbsTime.make(absTs.getMillis(), bTZ));
        }

        Obj valObj = recObj.get("value");
        // The raw oBIX value is converted into a status value using the value facets resolved
        // above; its status and value are copied into the record.
        sv = getObixClient().makeStatusValue(valObj, vf);

//Set status on rec
        rec.set("status", sv.getStatus());
//Set value on rec
        rec.set("value", sv.getValueValue());

        hist.append(rec);
      }

      executeOk();
    }
    catch (Exception exc)
    {
      // Any exception, including a rethrown SchemaChangeException, is logged and fails the
      // execute; with trace on, the response, or the placeholder, is dumped.
      getLog().error("Error importing history for href "
        + getHref() + " in " + getObixClient(), exc);
      executeFail(exc);
      if (getLog().isTraceOn())
      {
        getLog().trace("results");
        respObj.dump();
      }
    }
  }

////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////

  /**
   * Get the type of the associated device ext.
   */
  public Type getDeviceExtType() { return BObixHistoryDeviceExt.TYPE; }

  public Log getLog() { return getObixHistoryDeviceExt().getLog(); }

  public BObixClient getObixClient() { return getObixHistoryDeviceExt().getObixClient(); }

  public BObixHistoryDeviceExt getObixHistoryDeviceExt()
  {
    // The device ext is cached after the first lookup; stopped clears it so that a moved component
    // looks it up again.
    if (deviceExt != null) { return deviceExt; }

    // The ancestors are walked upward until the first BObixHistoryDeviceExt; with none found an
    // IllegalStateException is thrown.
    for (BComplex at = this.getParent(); at != null; at = at.getParent())
    {
      if (at instanceof BObixHistoryDeviceExt)
      {
        deviceExt = (BObixHistoryDeviceExt)at;
        return deviceExt;
      }
    }
    throw new IllegalStateException();
  }

/**
   * Get the obixNetwork associated with this import.
   */
  public BObixNetwork getObixNetwork()
  {
    return getObixClient().getObixNetwork();
  }

////////////////////////////////////////////////////////////////
//  Actions
////////////////////////////////////////////////////////////////

  /**
   * Override post to handle enqueueing of the
   * Execute Action invocation.
   */
  public IFuture post(final Action action, final BValue arg, Context cx)
  {
    // Only the execute action gets the checks below; every other action goes to the superclass.
    if (action == BDescriptor.execute)
    {
      // A fatal fault, a disabled import or an isFatalFault result drops the request silently,
      // returning null.
      if (!fatalFault && !isFatalFault() && !isDisabled())
      {
        if (isDown())
        {
          executeFail("Device is down");
          return null;
        }
        // A request is dropped unless the import is idle, so at most one execute is pending or
        // running at a time.
        if (getState() != BDescriptorState.idle) {return null;}
        setLastAttempt(Clock.time());
        // The state is set to pending before queuing so that concurrent posts see a non-idle state
        // and are dropped.
        setState(BDescriptorState.pending);
        return postExecute(action, arg, cx);
      }
    }
    else
    {
      return super.post(action, arg, cx);
    }
    return null;
  }

  /**
   * Post the execute.
   */
  public IFuture postExecute(Action action, BValue arg, Context cx)
  {
    return getObixHistoryDeviceExt()
      .post(new ArchiveInvocation(this, action, arg, cx));
  }

  public void stopped()
    throws Exception
  {
    // Stopping marks the status down and drops the cached device ext before the superclass stops.
    setStatus(BStatus.down);
    deviceExt = null;
    super.stopped();
  }

////////////////////////////////////////////////////////////////
//  Execution
////////////////////////////////////////////////////////////////

  /**
   * Build the config using the oBIX response data as defaults.
   */
  void updateConfig(Obj respObj, BHistoryConfig config)
  {
    Obj dataObj = respObj.get("data");

    // The data object is cast to an oBIX List so its of-contract and its records can be read.
    List listList = (List)dataObj;
    Contract c = listList.getOf();
    Obj rec = null;
    Obj val = null;
    int sz = c.size();
    // The of-contracts are scanned from last to first, and the first resolved contract with a
    // "value" child supplies the sample value.
    for (int i = sz - 1; i >= 0; i--)
    {
      Uri uri = c.get(i);
      if (!uri.isResolved()) {continue;}
      Obj of = uri.getResolved();

      val = of.get("value");

      if (val != null) {break;}
    }

    Obj[] recs = listList.list();
    BTimeZone bTZ = null;
    // The time zone is set only when at least one record came back, taken from the first record or
    // else the local zone.
    if (recs.length > 0)
    {
      rec = recs[0];
      Abstime absTs = (Abstime)rec.get("timestamp");
      if (absTs != null)
      {
        TimeZone tz = absTs.getTimeZone();
        bTZ = BTimeZone.getTimeZone(tz.getID());
        if (bTZ == null)
        {
          bTZ = BTimeZone.make(tz.getID(), tz.getRawOffset());
        }
      }

      if (bTZ == null) { bTZ = BTimeZone.getLocal(); }
      config.setTimeZone(bTZ);
    }

    // Without a contract sample, the first record's value is used to pick the facets and record
    // type.
    if ((val == null) && (rec != null))
    {
      val = rec.get("value");
    }

    BFacets existingFacets = null;
    if (val != null)
    {
//Set historyConfig valueFacets
      BFacets f = getObixClient().makeFacets(BFacets.DEFAULT, val);
      existingFacets = (BFacets)getConfigOverrides().get("valueFacets");
      if (existingFacets == null)
      {
        // The first facets derived from the data are added as a new override; later ones are
        // merged into the existing entry.
        getConfigOverrides().add("valueFacets", f);
      }
      else
      {
        f = BFacets.make(existingFacets, f);
        getConfigOverrides().set("valueFacets", f);
      }

//Set record type of historyConfig
      if (val.isBool())
      {
        config.setRecordType(BBooleanTrendRecord.TYPE.getTypeSpec());
      }
      else
      if (val.isEnum())
      {
        config.setRecordType(BEnumTrendRecord.TYPE.getTypeSpec());
      }
      else
      if (val.isInt() || val.isReal() || val.isReltime())
      {
        config.setRecordType(BNumericTrendRecord.TYPE.getTypeSpec());
      }
      else
      {
        config.setRecordType(BStringTrendRecord.TYPE.getTypeSpec());
      }
    }
  }

////////////////////////////////////////////////////////////////
//  Utility
////////////////////////////////////////////////////////////////

  private final void checkObixLicense()
  {
    if (licenseChecked) { return; }

    // A null answer means the server kind is not yet known, so the check returns without setting
    // licenseChecked and can run again later.
    Boolean b = getObixClient().isTridiumServer();
    if (b == null) { return; }

    // Only servers that report false from isTridiumServer are counted against the
    // "foreignHistory.limit" check.
    if (!b.booleanValue())
    {
      String err = getObixNetwork().checkObixLimit("foreignHistory.limit");
      if (err != null) { configFatal(err); }
    }

    licenseChecked = true;
  }

  /**
   * A fatal fault is recorded before the execute is failed, so every later doExecute and post is
   * refused.
   */
  private final void configFatal(String cause)
  {
    fatalFault = true;
    fatalFaultCause = cause;
    executeFail(cause);
  }

////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////

  /** Cache of the device ext */
  private BObixHistoryDeviceExt deviceExt;
  /** Is this the first execute since this import was created? */
  private boolean firstExecute;
  /**
   * Set only after a conclusive license check, so the check is not repeated.
   */
  private boolean licenseChecked;
  private boolean fatalFault;
  private String fatalFaultCause;
  /**
   * The recInfo string from the last response, compared against each new response to detect a
   * record-type change.
   */
  private String recordInfo;

////////////////////////////////////////////////////////////////
//  Initialization
////////////////////////////////////////////////////////////////

  public BObixHistoryImport()
  {
    // All cached and fault state starts cleared, and firstExecute starts true so facet uris are
    // resolved once.
    initFields();
  }
  private void initFields()
  {
    deviceExt = null;
    firstExecute = true;
    licenseChecked = false;
    fatalFault = false;
    fatalFaultCause = null;
    recordInfo = null;
  }
}
