/*
 * Records history changes to a data recovery service so that they can be replayed into a history
 * space later. On the listener side, historyEvent filters each event with isEventCritical, encodes
 * it with makeShorthand and appends it, tagged with db, to the recovery service. On the replay
 * side, restore decodes the event from a record key and runs the matching history space operation.
 * The three collaborators are plain fields set through the setters. They must be set before events
 * arrive, because historyEvent uses them without checking for null.
 */
package com.tridium.history;

import com.tridium.history.log.BLogHistoryService;

import javax.baja.agent.BIAgent;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.DataRecoveryServiceInFaultException;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryEvent;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.DuplicateHistoryException;
import javax.baja.history.HistoryEventListener;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.io.ByteBuffer;
import javax.baja.log.Log;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataRecoveryHistoryRecorder adds history events to a
 * BIDataRecoveryService in order to restore the histories on a station.
 * It listens for history events and then records them to the
 * DataRecoveryService.
 */
public class BDataRecoveryHistoryRecorder
   extends BObject
  implements BIAgent, HistoryEventListener
{

  /**
   * Target of every append; if this is null, historyEvent throws, and the catch-all branch only
   * logs the failure.
   */
  private BIDataRecoveryService dataRecoveryService;
  private BLogHistoryService logHistoryService;
  /**
   * Passed with each appended record, and also the object this recorder detaches from when the
   * recovery service reports a fault, so it must be a BHistoryDatabase for that detach to work.
   */
  private BHistorySpace db;

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public Type getType() {
    return TYPE;
  }

  //////////////////////////////////////////////////////////////////
  // Accessors
  //////////////////////////////////////////////////////////////////

  public final void setDataRecoveryService(BIDataRecoveryService b) {
    this.dataRecoveryService = b;
  }

  public final BIDataRecoveryService getDataRecoveryService() {
    return dataRecoveryService;
  }

  public final void setHistorySpace(BHistorySpace b) {
    this.db = b;
  }

  public final BHistorySpace getHistorySpace() {
    return db;
  }

  public final void setLogHistoryService(BLogHistoryService b) {
    this.logHistoryService = b;
  }

  public final BLogHistoryService getLogHistoryService() {
    return logHistoryService;
  }

  //////////////////////////////////////////////////////////////////
  // Overrides
  //////////////////////////////////////////////////////////////////

  public void historyEvent(BHistoryEvent event) {
    // A fault exception stops recording for good by unregistering this listener; any other failure
    // is only logged, the listener stays attached and later events are still tried.
    try {
      if (isEventCritical(event)) {
        if (LOG.isTraceOn())
          LOG.trace("Recording history event " + event);
        dataRecoveryService.append(db, BHistoryEvent.makeShorthand(event, true), EMPTY_DATA);
      }
    } catch (DataRecoveryServiceInFaultException dsife) {
      // A failure while detaching is ignored so that the warning below is still logged.
      try {
        ((BHistoryDatabase) db).removeHistoryEventListener(this);
      } catch (Throwable ignore) {
      }
      LOG.warning("DataRecoveryService in fault, could not append history event " + event +
                  ". Stopped data recovery history recording.", dsife);
    } catch (Throwable t) {
      LOG.error("Could not append history event to the DataRecoveryService, event " + event, t);
    }
  }


  /**
   * Returns true when the event was applied or deliberately skipped, and false only for an id with
   * no branch; any exception is logged, with the event when it was decoded, and rethrown to the
   * caller.
   */
  public boolean restore(BHistorySpace historySpace, IDataRecoveryRecord record)
    throws Exception
  {
    // This blank event only serves as the decoder; the real event is read from the record key that
    // historyEvent wrote.
    BHistoryEvent event = BHistoryEvent.makeDbSaved();
    BHistoryEvent historyEvent = null;
    try {
      byte[] key = record.getKey();
      historyEvent = (BHistoryEvent) event.decode(new ByteBuffer(key));
      if (LOG.isTraceOn())
        LOG.trace("Restoring history event " + historyEvent);
      // The ids handled here are exactly those isEventCritical accepts, so every recorded event
      // has a branch; any other id reaches the default and makes restore return false.
      switch (historyEvent.getId()) {
        case 0:
          {
            BHistoryConfig config = historyEvent.getConfig();
            if (config != null) {
              // A history that already exists counts as restored, so replaying the same record
              // twice does not fail; a null config also returns true without creating anything.
              try {
                historySpace.createHistory(config);
                return true;
              } catch (DuplicateHistoryException dhe) {
                if (LOG.isTraceOn()) {
                  LOG.trace("History already exists, could not restore history creation event " +
                            historyEvent, dhe);
                }
                return true;
              }
            }
          }
          return true;
        case 1:
          historySpace.deleteHistory(historyEvent.getHistoryId(), null);
          return true;
        case 2:
          {
            // only append records newer than the last one already in the history
            BIHistory history = historySpace.getHistory(historyEvent.getHistoryId());
            // A null timestamp, or one whose value is null, sends the whole record set to append
            // unfiltered.
            BAbsTime lastTimeStamp = history.getLastTimestamp();
            BIHistoryRecordSet records = historyEvent.getRecordSet();
            if (lastTimeStamp != null && !lastTimeStamp.isNull()) {
              int size = records.getRecordCount();
              for (int i = 0; i < size; i++) {
                BHistoryRecord record2 = records.getRecord(i);
                // isAfter is strict: with a last timestamp of 10:00 and records at 09:59, 10:00
                // and 10:01, only the 10:01 record is appended, so a record already at the
                // boundary is not added twice.
                if (record2.getTimestamp().isAfter(lastTimeStamp)) {
                  history.append(record2);
                }
              }
            } else {
              history.append(records);
            }
          }
          return true;
        case 3:
          {
            BIHistory history = historySpace.getHistory(historyEvent.getHistoryId());
            // The event's record set is cast directly to a single record and passed to update.
            history.update((BHistoryRecord) historyEvent.getRecordSet(), null);
          }
          return true;
        case 4:
          historySpace.clearAllRecords(historyEvent.getHistoryId(), null);
          return true;
        case 5:
          historySpace.clearOldRecords(historyEvent.getHistoryId(), historyEvent.getClearOldTime(), null);
          return true;
        case 6:
          historySpace.renameHistory(historyEvent.getHistoryId(), historyEvent.getNewHistoryName());
          return true;
        // resizeHistory here and setConfig for id 12 exist only on BHistoryDatabase, so these
        // branches require historySpace to be one.
        case 7:
          ((BHistoryDatabase) historySpace).resizeHistory(historyEvent.getHistoryId(),
                                                          historyEvent.getCapacity(),
                                                          historyEvent.getFullPolicy());
          return true;
        case 12:
          ((BHistoryDatabase) historySpace).setConfig(historyEvent.getConfig());
          return true;
        default:

          LOG.error("DataRecoveryService could not restore unexpected history event '" + historyEvent + '\'');
      }


      return false;
    } catch (Exception e) {
      // historyEvent is still null when reading the key or decoding failed, hence the separate
      // message.
      if (historyEvent != null)
        LOG.error("DataRecoveryService could not restore history event " + historyEvent, e);
      else
        LOG.error("DataRecoveryService could not restore null history event", e);
      throw e;
    }
  }

  //////////////////////////////////////////////////////////////////
  // Utility Methods
  //////////////////////////////////////////////////////////////////

  /**
   * Is the given history event critical? Events of the log history
   * itself are never critical.
   */
  protected boolean isEventCritical(BHistoryEvent e) {
    // Only ids that restore can replay are considered, and any other id is rejected; among those,
    // an event is dropped when it targets the log history's own id.
    switch (e.getId()) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 12:
        BHistoryId id = null;
        try {
          // If the log history service is unset or its config lookup throws, the id falls back to
          // one built from the station name and "LogHistory".
          id = logHistoryService.getHistoryConfig().getId();
        } catch (Throwable t) {
          id = BHistoryId.make(Sys.getStation().getStationName(), "LogHistory");
        }
        return !e.getHistoryId().equals(id);
      default:
        return false;
    }
  }

  //////////////////////////////////////////////////////////////////
  // Class
  //////////////////////////////////////////////////////////////////


  static Class recorderClass;

  /**
   * The class is obtained by loading the array type name and taking its component type, then
   * cached in recorderClass.
   */
  public static final Type TYPE = Sys.loadType(recorderClass != null ?
                                               recorderClass :
                                               (recorderClass = classForName("[Lcom.tridium.history.BDataRecoveryHistoryRecorder;", false)));


    /**
     * With toArrayType false, the class named by an array descriptor is unwrapped to its element
     * class; a missing class surfaces as NoClassDefFoundError during static initialization.
     */
    static Class classForName(String className, boolean toArrayType) {
      try {
        Class clazz = Class.forName(className);
        if (!(toArrayType))
          clazz = clazz.getComponentType();
        return clazz;
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

  /**
   * Passed as the data payload of every append; restore reads only the record key.
   */
  protected static final byte[] EMPTY_DATA = new byte[0];
  public static final Log LOG = Log.getLog("history.dataRecovery");

}
