package com.tridium.exporttags;

import com.tridium.exporttags.category.BCategoryFilterExt;
import com.tridium.exporttags.util.BConnectInfo;
import com.tridium.exporttags.util.BExportTagWorker;
import com.tridium.exporttags.util.BStationInformation;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxSession;
import com.tridium.nd.BNiagaraNetwork;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.driver.BNetworkExt;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * BSupervisorExportTagNetworkExt is a BINetworkExt and BIService that
 * handles exporting tags to subordinate stations.
 */
public final class BSupervisorExportTagNetworkExt
  extends BNetworkExt
  implements BIService, BIAlarmSource
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  /** Slot for the worker property. */
  public final static Property worker = newProperty(4, new BExportTagWorker(), null);
  
  /** Slot for the status property. */
  public final static Property status = newProperty(67, BStatus.ok, null);
  
  /** Slot for the categoryFilters property. */
  public final static Property categoryFilters = newProperty(0, new BCategoryFilterExt(), null);
  
  // Required by BIAlarmSource
  public final static Property alarmSourceInfo = newProperty(0, new BAlarmSourceInfo(), null);
  
  public final static Property lastJoin = newProperty(1, BAbsTime.NULL, null);

  /**
   * The station folder path defaults to the root slot and is edited with the ord-variable field
   * editor.
   */
  public final static Property stationFolderPath = newProperty(0,
                                                                BOrd.make("slot:"),
                                                                BFacets.make("fieldEditor","exportTags:OrdVariableFE"));

  public final static Property profileExportTags = newProperty(0, false, null);
  
  /** The log limit */
  public final static Property logLimit = newProperty(0, 600,
    BFacets.make(BFacets.make(BFacets.MIN, -1), BFacets.make(BFacets.MAX, 10000)));

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public final static Action ackAlarm = newAction(4, new BAlarmRecord(), null);
  public final static Action joinStation =
    newAction(4, new BConnectInfo(), null);

  public final static Topic joinCompleted = newTopic(0, null);
  public final static Topic joinFailed = newTopic(0, null);
  
////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////

  /**
   * Get the {@link #worker worker} property.
   * @see #worker
   */
  public BExportTagWorker getWorker() { return (BExportTagWorker)get(worker); }
  
  /**
   * Set the {@link #worker worker} property.
   * @see #worker
   */
  public void setWorker(BExportTagWorker v) { set(worker, v, null); }
  
  /**
   * Get the {@link #status status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /**
   * Set the {@link #status status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }
  
  /**
   * Get the {@link #categoryFilters categoryFilters} property.
   * @see #categoryFilters
   */
  public BCategoryFilterExt getCategoryFilters() { return (BCategoryFilterExt)get(categoryFilters); }
  
  /**
   * Set the {@link #categoryFilters categoryFilters} property.
   * @see #categoryFilters
   */
  public void setCategoryFilters(BCategoryFilterExt v) { set(categoryFilters, v, null); }
  
  // Required by BIAlarmSource interface.
  public BAlarmSourceInfo getAlarmSourceInfo()
  {
    return (BAlarmSourceInfo)get(alarmSourceInfo);
  }
  
  // Required by BIAlarmSource interface.
  public void setAlarmSourceInfo(BAlarmSourceInfo info)
  {
    set(alarmSourceInfo, info, null);
  }
  
  public BAbsTime getLastJoin() {return (BAbsTime)get(lastJoin);}
  public void setLastJoin(BAbsTime v) { set(lastJoin, v, null); }

  public BOrd getStationFolderPath() { return (BOrd)get(stationFolderPath); }
  public void setStationFolderPath(BOrd v) { set(stationFolderPath, v, null); }
  
  public boolean getProfileExportTags() { return getBoolean(profileExportTags); }
  public void setProfileExportTags(boolean v) { setBoolean(profileExportTags, v, null); }
  
/** 
 * Get the log limit.  
 */
public int getLogLimit() { return getInt(logLimit); }
/** 
 * Set the log limit.  
 */
public void setLogLimit(int v) { setInt(logLimit, v, null); }


////////////////////////////////////////////////////////////////
// Action accessors
////////////////////////////////////////////////////////////////

  public BBoolean ackAlarm(BAlarmRecord arg) { return (BBoolean)invoke(ackAlarm, arg, null); }
  public BOrd joinStation(BConnectInfo arg) { return (BOrd)invoke(joinStation, arg, null); }

////////////////////////////////////////////////////////////////
// Topic accessors
////////////////////////////////////////////////////////////////

  public void fireJoinCompleted(BString arg) { fire(joinCompleted, arg, null); }
  public void fireJoinFailed(BString arg) { fire(joinFailed, arg, null); }

////////////////////////////////////////////////////////////////
// BComponent overrides
////////////////////////////////////////////////////////////////

  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSupervisorExportTagNetworkExt.class);
  
  /**
   * The only parents allowed for a supervisor export tag network ext are
   * instances of BNiagaraNetwork.
   */
  public boolean isParentLegal(BComponent ob)
  {
    // Parent access in getNiagaraNetwork and updateStatus relies on this check to make the cast to
    // BNiagaraNetwork hold.
    return (ob instanceof BNiagaraNetwork);
  }

  /**
   * Convenience method for copying the parent network's status:
   * <pre>
   * setStatus(getNiagaraNetwork().getStatus());
   * </pre>
   */
  public void updateStatus()
  {
    // Status always mirrors the parent network's status at the moment of the call; it is not
    // tracked automatically.
    setStatus(getNiagaraNetwork().getStatus());
  }

  /** Convenience method to get the parent BNiagaraNetwork. */
  private BNiagaraNetwork getNiagaraNetwork()
  {
    return (BNiagaraNetwork)getParent();
  }

////////////////////////////////////////////////////////////////
// BINetworkExt overrides
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("sync.png");

////////////////////////////////////////////////////////////////
// BIService overrides
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return new Type[] { getType() }; }

  public void serviceStarted() throws Exception 
  { 
    // The join action and station information mixins are enabled only while this service runs;
    // serviceStopped disables the same two types.
    getComponentSpace().enableMixIn(BJoinAction.TYPE);    
  
    // Enable the BStationInformation mixin to appear next to every
    // station in the component space
    getComponentSpace().enableMixIn(BStationInformation.TYPE);
          
  }
  public void serviceStopped() throws Exception 
  { 
        
    getComponentSpace().disableMixIn(BJoinAction.TYPE);
  
    getComponentSpace().disableMixIn(BStationInformation.TYPE);


  }

////////////////////////////////////////////////////////////////
// Action methods
////////////////////////////////////////////////////////////////

  public BOrd doJoinStation(BConnectInfo arg, Context cx) throws Exception
  {
    //
    // with no host given, use the remote host of the calling fox session
    //
    if (arg.getHostOrd().isNull() && (cx != null) && (cx.getFacets() != null))
    {
      BInteger foxSessionId = (BInteger)cx.getFacets().get("foxSessionId");
      if (foxSessionId != null)
      {
        FoxSession fs = Fox.getSession(foxSessionId.getInt());
        // The host comes from the remote address of the calling fox session, so the supervisor
        // reaches the subordinate on the interface it was contacted from.
        arg.setHostOrd(BOrd.make(new StringBuffer("ip:").append(fs.getRemoteHost()).toString()));
      }
    }
    // Submits a supervisor join job and returns a station ord to it, which the subordinate polls
    // for state and progress and whose log it reads afterwards.
    return BOrd.make(new StringBuffer("station:|").append(new BSupervisorJoinJob(this, arg).submit(cx)).toString());
  }

  /**
   * Acknowledgement is always reported as successful; the record is neither stored nor checked.
   */
  public BBoolean doAckAlarm(BAlarmRecord record)
  {
    return BBoolean.TRUE;
  }
}
