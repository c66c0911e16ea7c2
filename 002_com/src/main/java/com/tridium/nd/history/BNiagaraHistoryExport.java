package com.tridium.nd.history;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.history.BHistoryExport;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySummary;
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
 * BNiagaraHistoryExport exports the specified history
 * to the remote station over the connection.
 *
 */
public class BNiagaraHistoryExport
  extends BHistoryExport
  implements BFoxClientConnection.Interest
{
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
    // Actions run on the station's worker thread rather than the caller's. Without a device the
    // action is dropped, and the method always returns null.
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
   * Called when the export execute action is invoked.
   */
  public void doExecute()
  {
    // Runs under the export's own sequence. A failed engage is reported, and the connection is
    // released only if it was actually engaged.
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
        executeFail();
        return;
      }

      //local history data base
      BHistoryService hs = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = hs.getDatabase();
      if (db == null)
      {
        executeFail();
        return;
      }

      BArchiveChannel archiveChannel = ext.getClientArchiveChannel();
      BHistoryChannel histChannel = ext.getClientHistoryChannel();
      // Shorthand ids are expanded with the local station's name, since this station is the
      // source.
      id = id.fromShorthand(Sys.getStation().getStationName());

      //get the history
      BIHistory hist = db.resolveHistory(id);
      //does it exist in the remote station?
      BHistorySummary summary = histChannel.getSummary(id);
      // A history missing on the remote is created there; an existing one is reconfigured. Either
      // call throws HistoryException if the remote refuses.
      if (summary == null) //create
      {
        archiveChannel.createHistory(hist.getConfig());
      }
      else //reconfig
      {
        archiveChannel.updateConfig(hist.getConfig());
      }

      BAbsTime startTime = null;
      if (summary != null)
      {
        //get the remote's last timestamp
        BAbsTime lastTime = summary.getLastTimestamp();
        // Resumes one tick after the remote's newest record so that record is not sent twice. A
        // null summary or null timestamp sends everything.
        if (lastTime.isNull())
          startTime = null;
        else //not the last timestamp - one tick after
          startTime = lastTime.add(BRelTime.make(1));
      }

      //get the cursor for local records after the start time
      Cursor cursor = hist.timeQuery(startTime, null).cursor();

      //append to the remote station
      histChannel.append(id, cursor);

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

////////////////////////////////////////////////////////////////
// generated code
/////////////////////////////////////////////////////////////////
//type
    static java.lang.Class historyExportClass;
    public static final Type TYPE;
    static
    {
        java.lang.Class c = null;
        if (historyExportClass!=null) c = historyExportClass;
        else if ((c=classForName("[Lcom.tridium.nd.history.BNiagaraHistoryExport;", false))!=null) historyExportClass=c;
        TYPE = Sys.loadType(c);
    }
//type

    /** loads a class by name, returning the component type unless keepArray is set */
    static java.lang.Class classForName(String name, boolean keepArray)
      {try {java.lang.Class t = java.lang.Class.forName(name); return keepArray ? t : t.getComponentType();}
        catch(java.lang.ClassNotFoundException e){throw new java.lang.NoClassDefFoundError(e.getMessage());}}

/////////////////////////////////////////////////////////////////
// end generated code
/////////////////////////////////////////////////////////////////

}
