package com.tridium.nd.history;

import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.fox.BHistoryChannel;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraSystemHistoryExport exports a set of System histories
 * over the connection.  The histories to export are
 * defined by tags specified in the systemTagPatterns property which
 * are processed against the tags on all histories in the Local
 * History Database.  Any Histories found which have matching tags are evaluated
 * by retrieving the matching History config from the Local History
 * DB, and sending to the client station.  Records in each history
 * in the client station are then resolved to see if data synching
 * is required.
 * 
 */
public class BNiagaraSystemHistoryExport
  extends BNiagaraHistoryExport
{

  /**
   * Slot for the historyId property. This property is hidden, read only
   * and transient, because it's not used by the export.  Histories are
   * identified by the systemTagPatterns property
   * @see com.tridium.nd.history.BNiagaraSystemHistoryExport#getHistoryId
   * @see com.tridium.nd.history.BNiagaraSystemHistoryExport#setHistoryId
   */
  public static final Property historyId = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, BHistoryId.NULL, null);

  /**
   * Slot for the systemTagPatterns property which defines
   * the list of tags to filter the histories in the DB
   * against to identify which histories should be synced.
   * @see com.tridium.nd.history.BNiagaraSystemHistoryExport#getSystemTagPatterns
   * @see com.tridium.nd.history.BNiagaraSystemHistoryExport#setSystemTagPatterns
   */
  public static final Property systemTagPatterns = newProperty(0, "", null);


  /**
   * Get the historyId property; it is not used by this export.
   * @see com.tridium.nd.history.BNiagaraSystemHistoryExport#historyId
   */
  public BHistoryId getHistoryId() { return (BHistoryId)get(historyId); }

  /**
   * Set the historyId property; it is not used by this export.
   * @see com.tridium.nd.history.BNiagaraSystemHistoryExport#historyId
   */
  public void setHistoryId(BHistoryId v) { set(historyId, v, null); }

  /**
   * Get the systemTagPatterns property.
   * The patterns used to select the Histories in the
   * station's Local History DB which should be synced.
   * @see com.tridium.nd.history.BNiagaraSystemHistoryExport#systemTagPatterns
   */
  public String getSystemTagPatterns() { return getString(systemTagPatterns); }

  /**
   * Set the systemTagPatterns property.
   * @see com.tridium.nd.history.BNiagaraSystemHistoryExport#systemTagPatterns
   */
  public void setSystemTagPatterns(String v) { setString(systemTagPatterns, v, null); }


  public Type getType() { return TYPE; }

  /**
   * Same flow as the single export, but the histories are chosen by tag patterns instead of
   * historyId. Any failed history aborts the rest of the loop.
   */
  public void doExecute()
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
      String systemTagPatterns = getSystemTagPatterns();
      // An empty pattern string fails outright rather than matching every history.
      if ((systemTagPatterns == null) || (systemTagPatterns.length() < 1))
      {
        executeFail("System Tag Patterns is null.");
        return;
      }

      BHistoryService hs = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = hs.getDatabase();
      // Tag lookup exists only on BLocalHistoryDatabase; any other database type fails the
      // execute.
      if (db instanceof BLocalHistoryDatabase)
      {
        BLocalHistoryDatabase ldb = (BLocalHistoryDatabase)db;
        BHistoryConfig[] configs = ldb.getConfigs(systemTagPatterns);
        if ((configs == null) || (configs.length < 1))
        {
          executeFail("No matching histories found for System Tag Patterns provided.");
          return;
        }

        BArchiveChannel archiveChannel = ext.getClientArchiveChannel();
        BHistoryChannel histChannel = ext.getClientHistoryChannel();

        for (int i = 0; i < configs.length; i++)
        {
          // Ids come straight from stored configs, so they are already full and no shorthand
          // expansion is done here.
          BHistoryId hid = configs[i].getId();
          //get the hist
          BIHistory hist = db.resolveHistory(hid);
          //does it exist in the remote station?
          BHistorySummary summary = histChannel.getSummary(hid);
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
            // Resumes one tick after the remote's last record; a new or empty remote history
            // receives every record.
            if (lastTime.isNull())
              startTime = null;
            else //not the last timestamp - one tick after
              startTime = lastTime.add(BRelTime.make(1));
          }

          //get the cursor for local records after the start time
          Cursor cursor = hist.timeQuery(startTime, null).cursor();

          //append to the remote station
          histChannel.append(hid, cursor);
        }
        
        executeOk();
      }
      else
        executeFail("Local history database not available.");
    }
    catch (Exception e)
    {
      executeFail(e);
    }
    finally
    {
      ext.getClientConnection().disengage(this);
    }
  }

////////////////////////////////////////////////////////////////
// generated code
/////////////////////////////////////////////////////////////////
//type
  static java.lang.Class systemHistoryExportClass;
  public static final Type TYPE;
  static
  {
    java.lang.Class c = null;
    // TYPE is loaded through the array-class name and its component type; a missing class becomes
    // NoClassDefFoundError.
    if (systemHistoryExportClass!=null) c = systemHistoryExportClass;
    else if ((c=classForName("[Lcom.tridium.nd.history.BNiagaraSystemHistoryExport;", false))!=null) 
    systemHistoryExportClass=c;    TYPE = Sys.loadType(c);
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
