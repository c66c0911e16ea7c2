/*
 * Imports remote histories whose configs match the system tag patterns into the local history
 * database. A full execute imports every match, while pollSubscribedHistories imports only matches
 * that already exist locally as subscribed BHistory instances. When execute is posted with the
 * asyncHistoryPoll context, it is re-queued on the station worker as pollSubscribedHistories; with
 * syncHistoryPoll it runs the subscribed-only import inline. importHistories refuses to overlap
 * with another run by using the executeInProgress flag guarded by syncObj. It engages the client
 * connection without retries, creates or reconfigures each local history, and appends records
 * newer than the history's last timestamp.
 */
package com.tridium.nd.history;

import com.tridium.history.BHistory;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNiagaraSystemHistoryImport components are able to import an entire
 * station's worth of logs into the local history service in an AX station.
 */
public class BNiagaraSystemHistoryImport
  extends BNiagaraHistoryImport
{

////////////////////////////////////////////////////////////////
//  Constants
////////////////////////////////////////////////////////////////

  public static final Property historyId = newProperty(7, BHistoryId.NULL, null);
  /**
   * Passed unchanged to the client history channel's getConfigs; a null or empty value makes every
   * import fail before any remote query is made.
   */
  public static final Property systemTagPatterns = newProperty(0, "", null);

  /**
   * Runs the subscribed-only import; postExecute queues it on the station worker for asynchronous
   * polls.
   */
  public static final Action pollSubscribedHistories = newAction(20, null);

////////////////////////////////////////////////////////////////
//  Execution
////////////////////////////////////////////////////////////////

  @Override
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // Only execute carrying one of the two poll contexts is rerouted; every other action or
    // context goes to the superclass.
    if (execute == action)
    {
      if (asyncHistoryPoll == cx)
      {
        // If there is no station, nothing is queued and null is still returned, so that poll is
        // simply skipped.
        BNiagaraStation station = (BNiagaraStation)getDevice();
        if (station != null)
        {
          // The caller gets null instead of a future, and the poll later runs on the station's
          // worker thread.
          station.getWorker().postAsync(new Invocation(this, pollSubscribedHistories, null, cx));
        }
        return null;
      }
      else if (syncHistoryPoll == cx)
      {
        // Runs on the calling thread and finishes before postExecute returns.
        doPollSubscribedHistories();
        return null;
      }
    }
    return super.postExecute(action, arg, cx);
  }

  public void doPollSubscribedHistories()
  {
    importHistories(true);
  }
  @Override
  public void doExecute()
  {
    importHistories(false);
  }

  private final void importHistories(boolean onlyPollSubscribedHistories)
  {
    // check for other executes active
    boolean alreadyActive = false;
    // Test and set happen under one lock, so only the first of two concurrent calls proceeds.
    synchronized (syncObj)
    {
      if (executeInProgress)
      {
        alreadyActive = true;
      }
      else
      {
        executeInProgress = true;
      }
    }
    if (alreadyActive) // restore state
    {
      // The losing call does no work, but a pending state is put back to idle before returning.
      if (getState() == BDescriptorState.pending)
      {
        setState(BDescriptorState.idle);
      }
      return;
    }
    try
    {
      // tell subclasses we are about to execute
      executeInProgress();

      // engage (without retries)
      BNiagaraHistoryDeviceExt historyDeviceExt = (BNiagaraHistoryDeviceExt)getDeviceExt();

      try
      {
        // On success the connection stays engaged until the disengage in the inner finally block.
        historyDeviceExt.getClientConnection().engageNoRetry(this);
      }
      catch (Exception e)
      {
        // handle fail on engage
        executeFail(e);
        // Engage may fail part way, so the connection is released only if it reports this
        // component as engaged.
        if (historyDeviceExt.getClientConnection().isEngaged(this))
        {
          historyDeviceExt.getClientConnection().disengage(this);
        }
        return;
      }
      // execute the import
      try
      {
        String patterns = getSystemTagPatterns();
        if ((patterns == null) || (patterns.length() < 1))
        {
          executeFail("System Tag Patterns is null.");
          return;
        }

        // check for local history database
        BHistoryService hService = ((BHistoryService)Sys.getService(BHistoryService.TYPE));
        BHistoryDatabase hDatabase = hService.getDatabase();
        if (hDatabase == null)
        {
          executeFail("Local history database not available.");
          return;
        }
        // retrieve the history configs
        BHistoryChannel clientHistoryChannel = historyDeviceExt.getClientHistoryChannel();
        // An empty or null result is reported as a failure rather than as a successful import of
        // nothing.
        BHistoryConfig[] allConfigs = clientHistoryChannel.getConfigs(patterns);
        if ((allConfigs == null) || (allConfigs.length < 1))
        {
          executeFail("No matching histories found for System Tag Patterns provided.");
          return;
        }

        // for each config
        for (int i = 0, nAllConfigs = allConfigs.length; i < nAllConfigs; i++)
        {
          // The local config is built from the remote one and is used for both create and
          // reconfigure.
          BHistoryConfig config = makeLocalConfig(allConfigs[i]);
          BHistoryId activeId = allConfigs[i].getId();

          // if Monitor only polls subscribed Histories, and this History isn't subscribed, then skip
          if (onlyPollSubscribedHistories)
          {
            // In subscribed-only mode a history missing locally is never created, and a local
            // history that is not a subscribed BHistory is skipped.
            if (!hDatabase.exists(activeId))
            {
              continue;
            }

            BIHistory history = hDatabase.getHistory(activeId);
            if (history instanceof BHistory)
            {
              BHistory haystackHist = (BHistory)history;
              if (!haystackHist.isSubscribed())
              {
                continue;
              }
            }
            else
            {
              continue;
            }
          }

          // if history doesn't already exist, create it.  otherwise, reconfigure
          // to capture any changes
          if (!hDatabase.exists(activeId))
          {
            hDatabase.createHistory(config);
          }
          else
          {
            hDatabase.reconfigureHistory(config);
          }

          BIHistory history = hDatabase.getHistory(activeId);

          // Starts one millisecond after the newest local record, so that record is not fetched
          // again; for example, a last timestamp of 10:00:00.000 gives a start of 10:00:00.001.
          BAbsTime start = history.getLastTimestamp().add(BRelTime.make(1L));
          boolean requestUnloadedData = false;

          // Unloaded data is requested only when on-demand polling is enabled and
          // updateHistorySubscriptionCount(0) returns more than zero.
          if (getOnDemandPollEnabled() && (updateHistorySubscriptionCount(0) > 0))
          {
            requestUnloadedData = true;
          }
          Cursor c = clientHistoryChannel.timeQuery(activeId, start, null, requestUnloadedData);
          while (c.next())
          {
            BHistoryRecord r = (BHistoryRecord)c.get();
            history.append(r);
          }
        }
        // Reached only if every matching history was processed; an exception on any one of them
        // stops the loop and reports failure.
        executeOk();
      }
      catch (Exception e)
      {
        executeFail(e);
      }
      finally
      {
        // Runs on every path after a successful engage, including the early returns for bad
        // patterns, no database or no configs.
        historyDeviceExt.getClientConnection().disengage(this);
      }
    }
    finally
    {
      // clear the in-progress flag
      synchronized (syncObj)
      {
        // Cleared even if a failure escapes, so a later execute is not blocked forever.
        executeInProgress = false;
      }
    }
  }

////////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraSystemHistoryImport.class);

  /**
   * History ID of the history to import.
   *
   */
  public BHistoryId getHistoryId() { return (BHistoryId)get(historyId); }
  public void setHistoryId(BHistoryId v) { set(historyId, v, null); };

  /**
   * Patterns used to select the remote histories to import.
   *
   */
  public String getSystemTagPatterns() { return getString(systemTagPatterns); }
  public void setSystemTagPatterns(String v) { setString(systemTagPatterns, v, null); }

  /**
   * Action that imports only the histories subscribed locally.
   *
   */
  public void pollSubscribedHistories() { invoke(pollSubscribedHistories, null, null); }


  /**
   * Constructor
   *
   */
  public BNiagaraSystemHistoryImport()
  {
    super();
  }
}
