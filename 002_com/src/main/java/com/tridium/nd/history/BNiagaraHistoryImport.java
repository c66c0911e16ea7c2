package com.tridium.nd.history;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.history.BHistoryImport;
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
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNiagaraHistoryImport imports the specified history
 * over the connection.
 *
 */
public class BNiagaraHistoryImport
  extends BHistoryImport
  implements BFoxClientConnection.Interest
{
  public BNiagaraHistoryImport()
  {
    initFields();
  }

  /**
   * Get the type.
   */
  public Type getType()
  {
    return TYPE;
  }

  @Override
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // A synchronous poll context runs the execute inline on the caller's thread; every other
    // action goes to the device worker.
    if (action == execute && cx == syncHistoryPoll)
    {
      doExecute();
      return null;
    }
    
    BNiagaraStation d = (BNiagaraStation)getDevice();
    if (d != null)
      d.getWorker().postAsync(new Invocation(this, action, arg, cx));

    return null;
  }

  /**
   * Returns true if descriptor actions cannot be executed.
   * A descriptor is unoperational when a fatal fault has occurred
   * or it is disabled.
   *
   * @return true if a fatal fault has occurred or the descriptor is disabled.
   */
  public boolean isUnoperational() {
    boolean result = false;
    if( isFatalFault() || isDisabled() ) {
        result = true;
    }
    return result;
  }

  /**
   * Called when the import execute action is invoked.
   */
  public void doExecute()
  {
    //if an execute is already in progress, set state back and simply return
    //else, set the flag, then proceed normally
    boolean exitEarly = false;
    // Only one execute runs at a time. An overlapping call returns at once and resets a pending
    // state to idle so the descriptor is not left pending.
    synchronized (syncObj)
    {
      if (executeInProgress)
        exitEarly = true;
      else
       executeInProgress = true;
    }
    //exit early
    if (exitEarly)
    {
     if (getState() == BDescriptorState.pending)
       setState(BDescriptorState.idle);

      return;
    }

    try
    {
      executeInProgress();

      BNiagaraHistoryDeviceExt ext = (BNiagaraHistoryDeviceExt)getDeviceExt();

      try
      {
        ext.getClientConnection().engageNoRetry(this);
      }
      catch (Exception e)
      {
        executeFail(e);
        if (ext.getClientConnection().isEngaged(this))
          ext.getClientConnection().disengage(this);
        return;
      }

      try
      {
        BHistoryId id = getHistoryId();
        if (id.isNull())
        {
          executeFail("History id is null.");
          return;
        }

        //local history data base
        BHistoryService hs = (BHistoryService)Sys.getService(BHistoryService.TYPE);
        BHistoryDatabase db = hs.getDatabase();
        if (db == null)
        {
          executeFail("Local history database not available.");
          return;
        }

        BHistoryChannel histChannel = ext.getClientHistoryChannel();
        // Shorthand expands with the device name, the remote station this import pulls from.
        id = id.fromShorthand(getDevice().getName());

        BHistoryConfig config = histChannel.getConfig(id);
        // The remote config is adapted for local storage before it is created or reconfigured
        // here.
        config = makeLocalConfig(config);

        //config check
        if (!db.exists(id))
          db.createHistory(config);
        else
          db.reconfigureHistory(config);

        BIHistory hist = db.getHistory(id);
        //one tick after the last timestamp for the history in the local station
        BAbsTime startTime = hist.getLastTimestamp().add(BRelTime.make(1));

        //end time is null
        BAbsTime endTime = null;

        //query on demand only if on demand polling is enabled
        //and the history currently has subscribers
        boolean onDemand = false;
        // On-demand querying needs both the setting and at least one current subscriber; passing 0
        // reads the count without changing it.
        if (getOnDemandPollEnabled() && (updateHistorySubscriptionCount(0) > 0))
          onDemand = true;

        //get the cursor from the remote history
        Cursor cursor = histChannel.timeQuery(id, startTime, endTime, onDemand);

        //append to the local station
        while (cursor.next())
          hist.append((BHistoryRecord)cursor.get());

        executeOk();
      }
      catch (Exception e)
      {
        executeFail(e);
      }
      finally
      {
        //end the client connection
        ext.getClientConnection().disengage(this);
      }
    }
    finally
    {
      // Cleared in an outer finally so that every path, including an early engage failure, allows
      // the next execute.
      synchronized (syncObj)
      {
        executeInProgress = false;
      }
    }
  }

////////////////////////////////////////////////////////////////
// generated code
/////////////////////////////////////////////////////////////////
//type
    static java.lang.Class historyImportClass;
    public static final Type TYPE;
    static
    {
        java.lang.Class c = null;
        if (historyImportClass!=null) c = historyImportClass;
        else if ((c=classForName("[Lcom.tridium.nd.history.BNiagaraHistoryImport;", false))!=null) historyImportClass=c;
        TYPE = Sys.loadType(c);
    }
//type

    /** loads a class by name, returning the component type unless keepArray is set */
    static java.lang.Class classForName(String name, boolean keepArray)
      {try {java.lang.Class t = java.lang.Class.forName(name); return keepArray ? t : t.getComponentType();}
        catch(java.lang.ClassNotFoundException e){throw new java.lang.NoClassDefFoundError(e.getMessage());}}

    /**
     * Called from the constructor so every instance has its own lock and starts idle.
     */
    private final void initFields()
    {
      syncObj = new Object();
      executeInProgress = false;
    }

/////////////////////////////////////////////////////////////////
// end generated code
/////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  Object syncObj;
  boolean executeInProgress;

}
