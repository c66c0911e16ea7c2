package com.tridium.exporttags;

import com.tridium.exporttags.util.BJoinInfo;
import com.tridium.exporttags.util.BJoinReqInfo;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import javax.baja.collection.BICollection;
import javax.baja.driver.BDevice;
import javax.baja.driver.BNetworkExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.BNameList;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Network extension that joins export tags for every station of its parent Niagara network. It is
 * legal only under a BNiagaraNetwork.
 */
public final class BSubordinateExportTagNetworkExt
  extends BNetworkExt 
  implements BIService
{

////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////

  
/**
 * Slot for the {@code status} property.
 * @see #getStatus
 * @see #setStatus
 */
public static final Property status = newProperty(67, BStatus.ok, null);

/**
 * Get the {@code status} property.
 * @see #status
 */
public final BStatus getStatus() { return (BStatus)get(status); }

/**
 * Set the {@code status} property.
 * @see #status
 */
public final void setStatus(BStatus v) { set(status, v, null); }

////////////////////////////////////////////////////////////////
// Property "logLimit"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code logLimit} property.
 * @see #getLogLimit
 * @see #setLogLimit
 */
public static final Property logLimit = newProperty(0, 600, BFacets.make(BFacets.make("min", -1), BFacets.make("max", 10000)));

/**
 * Get the {@code logLimit} property.
 * @see #logLimit
 */
public final int getLogLimit() { return getInt(logLimit); }

/**
 * Set the {@code logLimit} property.
 * @see #logLimit
 */
public final void setLogLimit(int v) { setInt(logLimit, v, null); }

////////////////////////////////////////////////////////////////
// Action "join"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code join} action.
 * @see #join()
 */
public static final Action join = newAction(0, null);

/**
 * Invoke the {@code join} action.
 * @see #join
 */
public final BOrdList join() { return (BOrdList)invoke(join, null, null); }

////////////////////////////////////////////////////////////////
// Action "getJoinInfo"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code getJoinInfo} action.
 * @see #getJoinInfo(BJoinReqInfo parameter)
 */
public static final Action getJoinInfo = newAction(4, new BJoinReqInfo(), null);

/**
 * Invoke the {@code getJoinInfo} action.
 * @see #getJoinInfo
 */
public final BJoinInfo getJoinInfo(BJoinReqInfo parameter) { return (BJoinInfo)invoke(getJoinInfo, parameter, null); }

////////////////////////////////////////////////////////////////
// Action "setAllSupervisorStationNames"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code setAllSupervisorStationNames} action.
 * @see #setAllSupervisorStationNames(BNameList parameter)
 */
public static final Action setAllSupervisorStationNames = newAction(144, BNameList.DEFAULT,
        BFacets.make("fieldEditor", "exportTags:MultiStationNamePickerFE"));
  

/**
 * Invoke the {@code setAllSupervisorStationNames} action.
 * @see #setAllSupervisorStationNames
 */
public final void setAllSupervisorStationNames(BNameList parameter) { invoke(setAllSupervisorStationNames, parameter, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public final Type getType() { return TYPE; }
static Class subordinateExtClass;
/**
 * Resolves the class before TYPE is loaded from it below, because static initializers run in
 * order.
 */
static
{
  Class c = BSubordinateExportTagNetworkExt.subordinateExtClass;
  if (c == null)
     c = BSubordinateExportTagNetworkExt.loadClass('[' + "Lcom.tridium.exporttags.BSubordinateExportTagNetworkExt;", false);
  BSubordinateExportTagNetworkExt.subordinateExtClass = c;
}
  public static final Type TYPE = Sys.loadType(BSubordinateExportTagNetworkExt.subordinateExtClass);

  private static final BIcon icon = BIcon.std("sync.png");


////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BSubordinateExportTagNetworkExt() {}

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////


  public boolean isParentLegal(BComponent c)
  {
    return c instanceof BNiagaraNetwork;
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // While running, setAllSupervisorStationNames is queued on the network's workers.
    if (isRunning() && action == setAllSupervisorStationNames) {
      // While running, this action runs on the network's worker queue and returns no future. In
      // any other state, or for any other action, the default posting applies.
      getNiagaraNetwork().getWorkers().process(new Invocation(this, action, arg, cx));    
      return null;
    }
    
    return super.post(action, arg, cx);
  }


  /**
   * Update the status prop based on the parent ND network status.
   */
  public final void updateStatus()
  {
    setStatus(getNiagaraNetwork().getStatus());
    // The network status is applied here first and then passed on to each child join profile.
    BJoinProfile[] profiles = (BJoinProfile[])getChildren(BSubordinateExportTagNetworkExt.joinProfileClass == null ? (BSubordinateExportTagNetworkExt.joinProfileClass = BSubordinateExportTagNetworkExt.loadClass('[' + "Lcom.tridium.exporttags.BJoinProfile;", false)) : BSubordinateExportTagNetworkExt.joinProfileClass);
    for(int i = 0; i < profiles.length; ++i)
      profiles[i].updateStatus();
  }
  
  /**
   * Get the parent ND network of this comp.
   */
  private final BNiagaraNetwork getNiagaraNetwork()
  {
    return (BNiagaraNetwork)getParent();
  }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  /**
   * Get the service types this service represents.
   */
  public Type[] getServiceTypes()
  {
    return new Type[]{getType()};
  }

  public void serviceStarted()
    throws Exception
  {
    // Join profiles are enabled as station mix-ins only while this service runs, and are disabled
    // again when it stops.
    getComponentSpace().enableMixIn(BJoinProfile.TYPE);
  }

  public void serviceStopped()
    throws Exception
  {
    getComponentSpace().disableMixIn(BJoinProfile.TYPE);
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  /**
   * Get the join info for the specified station name on this subordinate.
   */
  public BJoinInfo doGetJoinInfo(BJoinReqInfo reqInfo, Context cx) throws Exception
  {
    //Locate the proxy point device for the station name specified.
    BNiagaraStation station = (BNiagaraStation)getNiagaraNetwork().getStation(reqInfo.getStationName());

    if(station == null)
      throw new ExportTagException("noSupStationOnSubordinate");

    //find the joinProfile on the specified station.
    BJoinProfile joinProfile = (BJoinProfile)station.getMixIn(BJoinProfile.TYPE);

    if(joinProfile == null)
      throw new ExportTagException("noJoinProfileForStation", reqInfo.getStationName());

    // delegate to the joinProfile
    return joinProfile.getJoinInfo(reqInfo.getStationFolderPath(), cx);
  }
  
  /**
   * Join every station whose join profile is not disabled and return the resulting ords.
   */
  public BOrdList doJoin(Context cx) throws Exception
  {
    //get the device list
    BDevice[] devs = getNiagaraNetwork().getDevices();
    
    Array oList = new Array(BSubordinateExportTagNetworkExt.ordArrayClass == null ? (BSubordinateExportTagNetworkExt.ordArrayClass = BSubordinateExportTagNetworkExt.loadClass(
			'[' + "Ljavax.baja.naming.BOrd;", false)) : BSubordinateExportTagNetworkExt.ordArrayClass);
    
    // iterate the devices and call doJoin on each station
    for(int i = 0; i < devs.length; ++i){
      
      // Every device is cast to a station, so a non-station device throws ClassCastException. Only
      // a null entry reaches the check below.
      BNiagaraStation station = (BNiagaraStation)(devs[i]);      
      
      if(station == null){
        throw new ExportTagException("noSupStationOnSubordinate");
      }
      
      //find the joinProfile on the station.
      BJoinProfile joinProfile = (BJoinProfile)station.getMixIn(BJoinProfile.TYPE);
  
      // A station without a join profile stops the whole join. Stations that were already joined
      // are not rolled back.
      if(joinProfile == null){
        throw new ExportTagException("noJoinProfileForStation", station.getStationName());
      }
      
      // don't join this device if disabled
      if (!joinProfile.getStatus().isDisabled())
        oList.add((joinProfile.doJoin(cx)));
    }
    
    return BOrdList.make((BOrd[])oList.trim());
  }
  
  public final void doSetAllSupervisorStationNames(BNameList parameter)
  {
    // Queries the whole station, not only this network. Only enabled export tags get the new
    // supervisor station list.
    BICollection bic = (BICollection)(BOrd.make("station:|slot:/|bql:select from exportTags:NiagaraExportTag stop where enabled=true").get(this));
    Cursor cursor = bic.cursor();
    while (cursor.next())
      ((BNiagaraExportTag)cursor.get()).setSupervisorStation(parameter);
  }

  static Class loadClass(String name, boolean lazy)
  {
    try
    {
      Class c = Class.forName(name);
      return lazy ? c : c.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String msg=e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
  static Class joinProfileClass;
  static Class ordArrayClass;
}
