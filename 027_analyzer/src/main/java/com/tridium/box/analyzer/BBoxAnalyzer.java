package com.tridium.box.analyzer;

import com.tridium.box.BBoxRecordType;
import com.tridium.box.BBoxService;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.log.Log;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.PatternFilter;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * The Box Analyzer can be used to view Box frames for diagnostic information.
 * When subscribed, it fires each live frame on the newFrame topic.  It can also be
 * configured to record all frames to a History. 
 */
public final class BBoxAnalyzer
extends BComponent
implements BBoxService.IBoxListener
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "active"

  /**
   * Slot for the <code>active</code> property.
   * @see #getActive
   * @see #setActive
   */
  public static final Property active = newProperty(75, false, null);
  
  /**
   * Get the <code>active</code> property.
   * @see #active
   */
  public boolean getActive() { return getBoolean(active); }
  
  /**
   * Set the <code>active</code> property.
   * @see #active
   */
  public void setActive(boolean v) { setBoolean(active, v, null); }

  //endregion Property "active"

  //region Property "viewLogLimit"

  /**
   * Slot for the <code>viewLogLimit</code> property.
   * @see #getViewLogLimit
   * @see #setViewLogLimit
   */
  public static final Property viewLogLimit = newProperty(0, 4096, BFacets.make("min", BInteger.make(5)));
  
  /**
   * Get the <code>viewLogLimit</code> property.
   * @see #viewLogLimit
   */
  public int getViewLogLimit() { return getInt(viewLogLimit); }
  
  /**
   * Set the <code>viewLogLimit</code> property.
   * @see #viewLogLimit
   */
  public void setViewLogLimit(int v) { setInt(viewLogLimit, v, null); }

  //endregion Property "viewLogLimit"

  //region Property "userPattern"

  /**
   * Slot for the <code>userPattern</code> property.
   * @see #getUserPattern
   * @see #setUserPattern
   */
  public static final Property userPattern = newProperty(0, "*", null);
  
  /**
   * Get the <code>userPattern</code> property.
   * @see #userPattern
   */
  public String getUserPattern() { return getString(userPattern); }
  
  /**
   * Set the <code>userPattern</code> property.
   * @see #userPattern
   */
  public void setUserPattern(String v) { setString(userPattern, v, null); }

  //endregion Property "userPattern"

  //region Property "hostPattern"

  /**
   * Slot for the <code>hostPattern</code> property.
   * @see #getHostPattern
   * @see #setHostPattern
   */
  public static final Property hostPattern = newProperty(0, "*", null);
  
  /**
   * Get the <code>hostPattern</code> property.
   * @see #hostPattern
   */
  public String getHostPattern() { return getString(hostPattern); }
  
  /**
   * Set the <code>hostPattern</code> property.
   * @see #hostPattern
   */
  public void setHostPattern(String v) { setString(hostPattern, v, null); }

  //endregion Property "hostPattern"

  //region Property "totalFrames"

  /**
   * Slot for the <code>totalFrames</code> property.
   * @see #getTotalFrames
   * @see #setTotalFrames
   */
  public static final Property totalFrames = newProperty(67, 0, null);
  
  /**
   * Get the <code>totalFrames</code> property.
   * @see #totalFrames
   */
  public int getTotalFrames() { return getInt(totalFrames); }
  
  /**
   * Set the <code>totalFrames</code> property.
   * @see #totalFrames
   */
  public void setTotalFrames(int v) { setInt(totalFrames, v, null); }

  //endregion Property "totalFrames"

  //region Property "lastNewFrameDateTime"

  /**
   * Slot for the <code>lastNewFrameDateTime</code> property.
   * @see #getLastNewFrameDateTime
   * @see #setLastNewFrameDateTime
   */
  public static final Property lastNewFrameDateTime = newProperty(67, BAbsTime.NULL, null);
  
  /**
   * Get the <code>lastNewFrameDateTime</code> property.
   * @see #lastNewFrameDateTime
   */
  public BAbsTime getLastNewFrameDateTime() { return (BAbsTime)get(lastNewFrameDateTime); }
  
  /**
   * Set the <code>lastNewFrameDateTime</code> property.
   * @see #lastNewFrameDateTime
   */
  public void setLastNewFrameDateTime(BAbsTime v) { set(lastNewFrameDateTime, v, null); }

  //endregion Property "lastNewFrameDateTime"

  //region Property "historyEnabled"

  /**
   * Slot for the <code>historyEnabled</code> property.
   * @see #getHistoryEnabled
   * @see #setHistoryEnabled
   */
  public static final Property historyEnabled = newProperty(64, false, null);
  
  /**
   * Get the <code>historyEnabled</code> property.
   * @see #historyEnabled
   */
  public boolean getHistoryEnabled() { return getBoolean(historyEnabled); }
  
  /**
   * Set the <code>historyEnabled</code> property.
   * @see #historyEnabled
   */
  public void setHistoryEnabled(boolean v) { setBoolean(historyEnabled, v, null); }

  //endregion Property "historyEnabled"

  //region Property "historyId"

  /**
   * Slot for the <code>historyId</code> property.
   * @see #getHistoryId
   * @see #setHistoryId
   */
  public static final Property historyId = newProperty(0, BHistoryId.make("^", "box"), null);
  
  /**
   * Get the <code>historyId</code> property.
   * @see #historyId
   */
  public BHistoryId getHistoryId() { return (BHistoryId)get(historyId); }
  
  /**
   * Set the <code>historyId</code> property.
   * @see #historyId
   */
  public void setHistoryId(BHistoryId v) { set(historyId, v, null); }

  //endregion Property "historyId"

  //region Property "historyConfig"

  /**
   * Slot for the <code>historyConfig</code> property.
   * @see #getHistoryConfig
   * @see #setHistoryConfig
   */
  public static final Property historyConfig = newProperty(0, new BHistoryConfig(BHistoryId.DEFAULT, BBoxFrameRecord.TYPE.getTypeSpec()), null);
  
  /**
   * Get the <code>historyConfig</code> property.
   * @see #historyConfig
   */
  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig)get(historyConfig); }
  
  /**
   * Set the <code>historyConfig</code> property.
   * @see #historyConfig
   */
  public void setHistoryConfig(BHistoryConfig v) { set(historyConfig, v, null); }

  //endregion Property "historyConfig"

  //region Topic "newFrame"

  /**
   * Slot for the <code>newFrame</code> topic.
   * @see #fireNewFrame
   */
  public static final Topic newFrame = newTopic(264, null);
  
  /**
   * Fire an event for the <code>newFrame</code> topic.
   * @see #newFrame
   */
  public void fireNewFrame(BBoxFrameRecord event) { fire(newFrame, event, null); }

  //endregion Topic "newFrame"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxAnalyzer.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
 
  private static final Log log = Log.getLog("boxStationAnalyzer");
  private static final BIcon icon = BIcon.std("magnifyingGlass.png");
  /**
   * Written by the box service's callback thread and read there in newRecord, while changed()
   * swaps them on the component thread; volatile makes a replaced filter visible to the callback
   * at once.
   */
  private volatile PatternFilter userFilter;
  private volatile PatternFilter hostFilter;
  /**
   * Shared by every analyzer in the VM and guarded by the class lock; only the first start creates
   * it and only the stop that brings startCount back to zero clears it.
   */
  private static Worker worker;
  private static final Queue queue = new Queue();
  /**
   * Counts started analyzers rather than workers, so the worker outlives any one instance while
   * another is still running.
   */
  private static int startCount = 0;
  
//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////
  
  public BBoxAnalyzer()
  {
    // Gives newRecord accept-all filters before started() builds them from the configured
    // patterns.
    initFilters();
  }
  
  @Override
  public BIcon getIcon() { return icon; }
  
  @Override
  public boolean isParentLegal(BComponent c) { return c instanceof BBoxService; }
  
  /**
   * Builds the filters, joins the shared worker, then registers with the box service only if
   * someone is watching or history is on.
   */
  @Override
  public void started() throws Exception
  {
    userFilter = new PatternFilter(getUserPattern());
    hostFilter = new PatternFilter(getHostPattern());
    
    // first thread in starts the worker
    synchronized (BBoxAnalyzer.class)
    {
      // Incremented for every start, even when the worker already exists, so stopped() decrements
      // it symmetrically.
      startCount++;

      if (worker == null)
      {
        worker = new Worker(queue);
        worker.start("boxStationAnalyzer");
        if (log.isTraceOn())
          log.trace("Starting Box Analyzer Worker Thread");
      }
    }

    // if should register, do it and update our active state
    if (requiresRegistering())
    {
      getBoxService().registerListener(this);
      setActive(true);
    }
  }

  /**
   * Unregisters unconditionally, whether or not this instance ever registered.
   */
  @Override
  public void stopped() throws Exception
  {
    getBoxService().unregisterListener(this);
    setActive(false);
    
    // this frees the worker
    synchronized (BBoxAnalyzer.class)
    {
      startCount--;

      // The <= guards against a count pushed below zero by a stop without a matching start.
      if (startCount <= 0)
      {
        if (worker != null)
        {
          worker.stop();
          worker = null;
          if (log.isTraceOn())
            log.trace("Stopping Box Analyzer Worker Thread");
        }
      }
    }    
  }

  /**
   * Changes made while stopped are skipped here; started() rebuilds the filters from the current
   * patterns anyway.
   */
  @Override
  public void changed(Property p, Context cx)
  {
    if (!isRunning())
      return;

    if (p == userPattern)
    {
      userFilter = new PatternFilter(getUserPattern());
    }
    else if (p == hostPattern)
    {
      hostFilter = new PatternFilter(getHostPattern());
    }
    else if (p == historyEnabled)
    {
      // Turning history off still keeps the listener if the component is subscribed, and turning
      // it on registers even with nobody watching.
      if (requiresRegistering())
      {
        getBoxService().registerListener(this);
        setActive(true);
      }
      else
      {
        getBoxService().unregisterListener(this);
        setActive(false);
      }
    }
  }

  @Override
  public void subscribed()
  {
    if (!isRunning())
      return;
    if (requiresRegistering())
    {
      getBoxService().registerListener(this);
      setActive(true);
    }
  }

  @Override
  public void unsubscribed()
  {
    if (!isRunning())
      return;
    // Stays registered after the last subscriber leaves when history recording is enabled.
    if (!requiresRegistering())
    {
      getBoxService().unregisterListener(this);
      setActive(false);
    }
  }

  /**
   * Called by the box service for every frame; the record is built and filtered on the caller's
   * thread, and the counters, topic and history work are handed to the shared worker.
   */
  @Override
  public void newRecord(final BAbsTime timestamp, final BBoxRecordType type, final String user, final String host, final int port,
                        final String data)
  {   
    final BBoxFrameRecord record = new BBoxFrameRecord();
    record.setTimestamp(timestamp);
    record.setUser(user);
    record.setHost(host);
    record.setPort(port);
    record.setRecordType(type);
    record.setData(data);
    
    // filter on host and user
    if (!userFilter.accept(record.getUser()) || !hostFilter.accept(record.getHost()))
      return;

    // Moves slot writes, event firing and history I/O off the box service thread; all analyzers
    // share one queue, so their frames are handled in arrival order.
    post(
      new Runnable()
      {
        public void run()
        {
          // Makes the read-increment-write of totalFrames atomic against other writers locking
          // this instance.
          synchronized (BBoxAnalyzer.this)
          {
            setTotalFrames(getTotalFrames() + 1);
            // Stamps when the frame was handled, not the frame's own timestamp.
            setLastNewFrameDateTime(BAbsTime.now());
          }
          fireNewFrame(record);
          recordToHistory(record);
        }
      });
  }
  
  private void initFilters()
  {
    userFilter = new PatternFilter("*");
    hostFilter = new PatternFilter("*");
  }
  
  private BBoxService getBoxService() { return (BBoxService)getParent(); }
    
  /**
   * True when subscribed or when history is enabled; either alone is enough.
   */
  private boolean requiresRegistering()
  {
    boolean should = false;
    
    // if we are subscribed or recording to history then we need to register  
    if (this.isSubscribed())
      should = true; 
    else if (getHistoryEnabled())
      should = true;
     
    return should;
  }
    
  private void post(java.lang.Runnable runner)
  {
    queue.enqueue(runner);
  }
  
  /**
   * Runs on the worker thread for every frame; any failure is logged and the frame is dropped from
   * history without affecting the live topic.
   */
  private void recordToHistory(BBoxFrameRecord record)
  {
    if (!getHistoryEnabled())
      return;
    
    try
    {
      BHistoryDatabase db = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
      BHistoryConfig config = getHistoryConfig();
      // The config is re-stamped with the local zone and real id on every frame, so edits to
      // historyId take effect on the next record.
      config.setTimeZone(BTimeZone.getLocal());
      // Expands the shorthand id, by default "^" with "box", against this station's name.
      BHistoryId realId = getHistoryId().fromShorthand(Sys.getStation().getStationName());
      config.setId(realId);
      if (!db.exists(realId))
      {
        db.createHistory(config);
      }
      else
      {
        // An existing history is reconfigured each time so config changes reach the stored
        // history.
        db.reconfigureHistory(config);
      }      
      
      BIHistory history = db.getHistory(realId);
      history.append(record);
      // Flushing per record trades write throughput for not losing frames on a crash.
      history.flush();
    }
    catch (Exception exe)
    {
      log.error("Writing Box Analyzer History", exe);
    }
  }
}
