package com.tridium.platSysmonNxs;

import com.tridium.platform.BPlatformService;
import com.tridium.platform.alarm.BIAlarmablePlatformService;
import com.tridium.platform.alarm.BPlatformAlarmProxy;
import com.tridium.platform.alarm.BPlatformAlarmSupport;
import com.tridium.platform.alarm.BPlatformServiceAlarmRecord;
import com.tridium.platform.alarm.PlatformServiceAlarmListener;

import java.util.HashMap;
import java.util.Vector;

import javax.baja.log.Log;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;
import javax.baja.util.BFormat;

/**
 * BHardwareMonitorNxsPlatformService provides access to the hardware monitoring
 * features of the Niagara platform.  Subclasses supply the platform specific
 * reading of the CPU and board temperatures.
 */
public abstract class BHardwareMonitorNxsPlatformService extends BPlatformService
  implements BIAlarmablePlatformService
{
/*-
class BHardwareMonitorNxsPlatformService
{
  properties
  {
    sysmonPollRate: BRelTime
    -- Rate at which the CPU/board temperatures are read.
    default {[  BRelTime.makeSeconds(15) ]}
    facets { showSeconds=true, min={[ BRelTime.makeMinutes(0) ]}, max={[ BRelTime.makeMinutes(15) ]} }
  
    cpuTemp: float 
    -- The current temperature of the cpu core
    default {[ 0.0f ]}
    facets { units=units°C }
    flags { readonly }

    cpuTempHi: float 
    -- The maximum safe temperature of the cpu core
    default {[ 75.0f ]}
    facets {[ BFacets.makeInt(UnitDatabase.getUnit("celsius"), 1, 120) ]}
  
    boardTemp: float 
    -- The current temperature of the main board to which the CPU is attached
    default {[ 0.0f ]}
    facets { units=units°C }
    flags { readonly }

    boardTempHi: float 
    -- The maximum safe temperature of the main board
    default {[ 70.0f ]}
    facets {[ BFacets.makeInt(UnitDatabase.getUnit("celsius"), 1, 120) ]}

    //
    //cpu temperature alarms
    //
    cpuTemperatureAlarmSupport:BPlatformAlarmSupport 
    default {[ initCpuTemperatureAlarmSupport() ]} 

    cpuTemperatureAlarmProxy:BPlatformAlarmProxy 
    default { [ new BPlatformAlarmProxy() ]}
    flags { hidden transient }
    
    //
    //board temperature alarms
    //
    boardTemperatureAlarmSupport:BPlatformAlarmSupport 
    default {[ initBoardTemperatureAlarmSupport() ]} 

    boardTemperatureAlarmProxy:BPlatformAlarmProxy 
    default {[ new BPlatformAlarmProxy() ]}
    flags { hidden transient }
  }
}
-*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "sysmonPollRate"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>sysmonPollRate</code> property.
   * Rate at which the CPU/board temperatures are read.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#getSysmonPollRate
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#setSysmonPollRate
   */
  public static final Property sysmonPollRate = newProperty(0, BRelTime.makeSeconds(15), BFacets.make("showSeconds", BBoolean.TRUE, "min", BRelTime.makeMinutes(0), "max", BRelTime.makeMinutes(15)));

  /**
   * Get the <code>sysmonPollRate</code> property.
   * Rate at which the CPU/board temperatures are read.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#sysmonPollRate
   */
  public BRelTime getSysmonPollRate() { return (BRelTime)get(sysmonPollRate); }
  
  /**
   * Set the <code>sysmonPollRate</code> property.
   * Rate at which the CPU/board temperatures are read.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#sysmonPollRate
   */
  public void setSysmonPollRate(BRelTime v) { set(sysmonPollRate,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "cpuTemp"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>cpuTemp</code> property.
   * The current temperature of the cpu core
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#getCpuTemp
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#setCpuTemp
   */
  public static final Property cpuTemp = newProperty(Flags.READONLY, 0.0f, BFacets.make("units",UnitDatabase.getUnit("celsius")));

  /**
   * Get the <code>cpuTemp</code> property.
   * The current temperature of the cpu core
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#cpuTemp
   */
  public float getCpuTemp() { return getFloat(cpuTemp); }
  
  /**
   * Set the <code>cpuTemp</code> property.
   * The current temperature of the cpu core
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#cpuTemp
   */
  public void setCpuTemp(float v) { setFloat(cpuTemp,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "cpuTempHi"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>cpuTempHi</code> property.
   * The maximum safe temperature of the cpu core
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#getCpuTempHi
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#setCpuTempHi
   */
  public static final Property cpuTempHi = newProperty(0, 75.0f, BFacets.makeInt(UnitDatabase.getUnit("celsius"), 1, 120));

  /**
   * Get the <code>cpuTempHi</code> property.
   * The maximum safe temperature of the cpu core
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#cpuTempHi
   */
  public float getCpuTempHi() { return getFloat(cpuTempHi); }
  
  /**
   * Set the <code>cpuTempHi</code> property.
   * The maximum safe temperature of the cpu core
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#cpuTempHi
   */
  public void setCpuTempHi(float v) { setFloat(cpuTempHi,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "boardTemp"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>boardTemp</code> property.
   * The current temperature of the main board to which the CPU is attached
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#getBoardTemp
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#setBoardTemp
   */
  public static final Property boardTemp = newProperty(Flags.READONLY, 0.0f, BFacets.make("units",UnitDatabase.getUnit("celsius")));

  /**
   * Get the <code>boardTemp</code> property.
   * The current temperature of the main board to which the CPU is attached
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#boardTemp
   */
  public float getBoardTemp() { return getFloat(boardTemp); }
  
  /**
   * Set the <code>boardTemp</code> property.
   * The current temperature of the main board to which the CPU is attached
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#boardTemp
   */
  public void setBoardTemp(float v) { setFloat(boardTemp,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "boardTempHi"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>boardTempHi</code> property.
   * The maximum safe temperature of the main board
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#getBoardTempHi
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#setBoardTempHi
   */
  public static final Property boardTempHi = newProperty(0, 70.0f, BFacets.makeInt(UnitDatabase.getUnit("celsius"), 1, 120));

  /**
   * Get the <code>boardTempHi</code> property.
   * The maximum safe temperature of the main board
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#boardTempHi
   */
  public float getBoardTempHi() { return getFloat(boardTempHi); }
  
  /**
   * Set the <code>boardTempHi</code> property.
   * The maximum safe temperature of the main board
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#boardTempHi
   */
  public void setBoardTempHi(float v) { setFloat(boardTempHi,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "cpuTemperatureAlarmSupport"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>cpuTemperatureAlarmSupport</code> property.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#getCpuTemperatureAlarmSupport
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#setCpuTemperatureAlarmSupport
   */
  public static final Property cpuTemperatureAlarmSupport = newProperty(0, initCpuTemperatureAlarmSupport(),null);

  /**
   * Get the <code>cpuTemperatureAlarmSupport</code> property.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#cpuTemperatureAlarmSupport
   */
  public BPlatformAlarmSupport getCpuTemperatureAlarmSupport() { return (BPlatformAlarmSupport)get(cpuTemperatureAlarmSupport); }
  
  /**
   * Set the <code>cpuTemperatureAlarmSupport</code> property.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#cpuTemperatureAlarmSupport
   */
  public void setCpuTemperatureAlarmSupport(BPlatformAlarmSupport v) { set(cpuTemperatureAlarmSupport,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "cpuTemperatureAlarmProxy"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>cpuTemperatureAlarmProxy</code> property.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#getCpuTemperatureAlarmProxy
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#setCpuTemperatureAlarmProxy
   */
  public static final Property cpuTemperatureAlarmProxy = newProperty(Flags.HIDDEN|Flags.TRANSIENT, new BPlatformAlarmProxy(),null);

  /**
   * Get the <code>cpuTemperatureAlarmProxy</code> property.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#cpuTemperatureAlarmProxy
   */
  public BPlatformAlarmProxy getCpuTemperatureAlarmProxy() { return (BPlatformAlarmProxy)get(cpuTemperatureAlarmProxy); }
  
  /**
   * Set the <code>cpuTemperatureAlarmProxy</code> property.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#cpuTemperatureAlarmProxy
   */
  public void setCpuTemperatureAlarmProxy(BPlatformAlarmProxy v) { set(cpuTemperatureAlarmProxy,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "boardTemperatureAlarmSupport"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>boardTemperatureAlarmSupport</code> property.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#getBoardTemperatureAlarmSupport
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#setBoardTemperatureAlarmSupport
   */
  public static final Property boardTemperatureAlarmSupport = newProperty(0, initBoardTemperatureAlarmSupport(),null);

  /**
   * Get the <code>boardTemperatureAlarmSupport</code> property.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#boardTemperatureAlarmSupport
   */
  public BPlatformAlarmSupport getBoardTemperatureAlarmSupport() { return (BPlatformAlarmSupport)get(boardTemperatureAlarmSupport); }
  
  /**
   * Set the <code>boardTemperatureAlarmSupport</code> property.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#boardTemperatureAlarmSupport
   */
  public void setBoardTemperatureAlarmSupport(BPlatformAlarmSupport v) { set(boardTemperatureAlarmSupport,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "boardTemperatureAlarmProxy"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>boardTemperatureAlarmProxy</code> property.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#getBoardTemperatureAlarmProxy
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#setBoardTemperatureAlarmProxy
   */
  public static final Property boardTemperatureAlarmProxy = newProperty(Flags.HIDDEN|Flags.TRANSIENT, new BPlatformAlarmProxy(),null);

  /**
   * Get the <code>boardTemperatureAlarmProxy</code> property.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#boardTemperatureAlarmProxy
   */
  public BPlatformAlarmProxy getBoardTemperatureAlarmProxy() { return (BPlatformAlarmProxy)get(boardTemperatureAlarmProxy); }
  
  /**
   * Set the <code>boardTemperatureAlarmProxy</code> property.
   * @see com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService#boardTemperatureAlarmProxy
   */
  public void setBoardTemperatureAlarmProxy(BPlatformAlarmProxy v) { set(boardTemperatureAlarmProxy,v,null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHardwareMonitorNxsPlatformService.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void doStationStarted(BStation s)
  {
    super.doStationStarted(s);
    
    log.trace("......loading sysmon libraries");
    
    //load the libraries at station startup
    loadLibraries();
    
    log.trace("......symon libraries loaded");
    
    // Forces the driver to be reopened on the first poll after every station start, so a handle
    // left from an earlier run is never assumed to still be usable.
    open = false;
        
    //sysmon poll
    if(sysmonTicket != null) sysmonTicket.cancel();
    log.trace("......sysmon poll rate " + getSysmonPollRate());
    // Only one poll timer may be live at a time. The old ticket is cancelled first so that a
    // restart does not leave two timers calling doPoll.
    sysmonTicket = Clock.schedulePeriodically(this, getSysmonPollRate(), poll, null);
    
    // The proxies are transient, so a fresh proxy exists after each restart. It must be bound to
    // its persisted alarm support again before it can build or fire any alarm.
    getCpuTemperatureAlarmProxy().setAlarmSupport(getCpuTemperatureAlarmSupport());
    getBoardTemperatureAlarmProxy().setAlarmSupport(getBoardTemperatureAlarmSupport());
    
  }
  
  public void changed(Property p, Context cx)
  {
    // Property changes that arrive while the service is not running are dropped here, including
    // the super call. The timer is therefore only rescheduled once the station has started.
    if (!isRunning()) return;
    super.changed(p, cx);

    if (p == sysmonPollRate)
    {      
      if(sysmonTicket != null) sysmonTicket.cancel();
      // A new poll rate takes effect immediately because the running ticket is replaced. The rate
      // facets allow anything from zero up to fifteen minutes.
      sysmonTicket = Clock.schedulePeriodically(this, getSysmonPollRate(), poll, null);
    }
  }

  public void doPoll(Context c)
  {
    log.trace("sysmon poll");
    
    if(!open)
    {
      // open() reports success only by returning 1. Any other value leaves the driver closed, and
      // it is tried again on the next poll.
      success = open();
      if(success == 1)
      {
        open = true;
      }
    }

    if (!open)
    {
      log.error("SOM driver not available");
      return;
    }
    
    try
    {     
      //read the CPU temperature
      cpuTemperature = readCpuTemperature();
      // Both sentinels count as a read failure. The driver is marked closed, so the next poll
      // reopens it first. The board reading and all alarm checks are skipped for this poll.
      if(cpuTemperature == -32000 || cpuTemperature == -32001)
      {
        log.error("unable to read cpu temp");
        open = false;
        return;
      }
      
      log.trace("cpuBoardTemp --> " + cpuTemperature);
      
      //determine if current cpu temp is ok
      nowCpuTempOk = cpuTemperature < getCpuTempHi() ? true : false;
      
      //determine if previous cpu temp was ok
      lastCpuTempOk = getCpuTemp() < getCpuTempHi() ? true : false;
        
      //set station property
      setCpuTemp(cpuTemperature);
    
      boardTemperature = readBoardTemperature();
      // If the board read fails here, the cpu value has already been stored. The board keeps its
      // last stored value for this poll, so no board alarm fires, but the cpu alarm check below
      // still runs and its transition is not lost.
      if(boardTemperature == -32000 || boardTemperature == -32001)
      {
        log.error("unable to read board temp");
        open = false;
        boardTemperature = (int)getBoardTemp();
      }
      
      log.trace("mainBoardTemp --> " + boardTemperature);
      
      //determine if current board temp is ok
      nowBoardTempOk = boardTemperature < getBoardTempHi() ? true : false;
      
      //determine if previous board temp was ok
      lastBoardTempOk = getBoardTemp() < getBoardTempHi() ? true : false;

      //set station property
      setBoardTemp(boardTemperature);
      
      //test for to/from normal to fault
      if (nowCpuTempOk != lastCpuTempOk)
      {
        if (nowCpuTempOk)
        {
          log.trace("cpuTemp --> OK");
          BPlatformServiceAlarmRecord record = getCpuTemperatureAlarmSupport().makeToNormal();
          getCpuTemperatureAlarmProxy().firePlatformServiceAlarmEvent(record);
        }              
        else
        {
          log.trace("cpuTemp --> FAILED");
          BPlatformServiceAlarmRecord record = getCpuTemperatureAlarmSupport().makeNewFaultAlarm();
          getCpuTemperatureAlarmProxy().firePlatformServiceAlarmEvent(record);
        }
      }

      //test for to/from normal to fault
      if (nowBoardTempOk != lastBoardTempOk)
      {
        if (nowBoardTempOk)
        {
          log.trace("boardTemp --> OK");
          BPlatformServiceAlarmRecord record = getBoardTemperatureAlarmSupport().makeToNormal();
          getBoardTemperatureAlarmProxy().firePlatformServiceAlarmEvent(record);
        }              
        else
        {
          log.trace("boardTemp --> FAILED");
          BPlatformServiceAlarmRecord record = getBoardTemperatureAlarmSupport().makeNewFaultAlarm();
          getBoardTemperatureAlarmProxy().firePlatformServiceAlarmEvent(record);
        } 
      }


    }
    catch (Exception e)
    {
      // Any failure while reading or raising alarms is only logged. The timer keeps running and
      // the next poll tries again.
      log.error("exception in sysmon doPoll");
    }
  }
  
  /**
   * Called when the station starts.  Different implementations are
   * required depending on the platform.
   */
  protected abstract void loadLibraries();
  
  /**
   * Opens the hardware driver.
   * @return 1 on success
   */
  protected abstract int open();
  
  /**
   * No caller of close() appears in this class. The driver is only ever marked closed, never
   * released, by this class.
   */
  protected abstract void close();
  
  /**
   * @return the cpu temperature, or -32000/-32001 if it can't be read
   */
  protected abstract int readCpuTemperature();
  
  /**
   * @return the board temperature, or -32000/-32001 if it can't be read
   */
  protected abstract int readBoardTemperature();
  

  /**
   * Icon for this particular kind of monitor.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("connection.png");

  /**
   * Returns the service types this service supports.
   */
  public Type[] getServiceTypes()
  {
    // The service registers only under this abstract base type, so platform subclasses are all
    // looked up the same way.
    return new Type[] { TYPE };
  }

  /**
   * One listener hears both cpu and board alarms. Remove it with the matching method so it is
   * detached from both proxies.
   */
  public void addPlatformServiceAlarmListener(PlatformServiceAlarmListener l)
  {
    getCpuTemperatureAlarmProxy().addPlatformServiceAlarmListener(l);
    getBoardTemperatureAlarmProxy().addPlatformServiceAlarmListener(l);
  }

  public void removePlatformServiceAlarmListener(PlatformServiceAlarmListener l)
  {
    getCpuTemperatureAlarmProxy().removePlatformServiceAlarmListener(l);
    getBoardTemperatureAlarmProxy().removePlatformServiceAlarmListener(l);
  }

  /**
   * Alarms are fired through the per-sensor proxies, never through the service itself. Calling
   * this directly is rejected.
   */
  public void firePlatformServiceAlarmEvent(BPlatformServiceAlarmRecord alarmRecord)
  {
    throw new IllegalStateException();
  }

  public BBoolean ackAlarm(BPlatformServiceAlarmRecord r)
  {
    throw new IllegalStateException();
  }

////////////////////////////////////////////////////////////////
//Alarm Init
////////////////////////////////////////////////////////////////

  static BPlatformAlarmSupport initCpuTemperatureAlarmSupport()
  {
    // Each call builds a new support object. The cpu and board properties therefore never share
    // alarm state.
    BPlatformAlarmSupport as = new BPlatformAlarmSupport();

    as.setToFaultText(
      BFormat.make(
        "%lexicon(platSysmonNxs:cpuTemperatureFail)%"));

    as.setToNormalText(
      BFormat.make(
        "%lexicon(platSysmonNxs:cpuTemperaturePassed)%"));

    //metadata
    HashMap h = new HashMap();
    // The alarmType metadata tells cpu alarms apart from board alarms, since both come from the
    // same service.
    h.put("alarmType", BString.make(ALARM_TYPE_CPU_TEMPERATURE));
    as.setMetaData(BFacets.make(h));

    return as;
  }
  
  static BPlatformAlarmSupport initBoardTemperatureAlarmSupport()
  {
    BPlatformAlarmSupport as = new BPlatformAlarmSupport();

    as.setToFaultText(
      BFormat.make(
        "%lexicon(platSysmonNxs:boardTemperatureFail)%"));

    as.setToNormalText(
      BFormat.make(
        "%lexicon(platSysmonNxs:boardTemperaturePassed)%"));

    //metadata
    HashMap h = new HashMap();
    h.put("alarmType", BString.make(ALARM_TYPE_BOARD_TEMPERATURE));
    as.setMetaData(BFacets.make(h));
    
    return as;
  }
  
////////////////////////////////////////////////////////////////
//Alarm Constants
////////////////////////////////////////////////////////////////

  private static final String ALARM_TYPE_CPU_TEMPERATURE = "cpu temperature";
  private static final String ALARM_TYPE_BOARD_TEMPERATURE = "board temperature";
  
////////////////////////////////////////////////////////////////
// Instance Data
////////////////////////////////////////////////////////////////
  
  int success;
  
  private Clock.Ticket sysmonTicket;
  
  private boolean lastCpuTempOk;
  
  private boolean nowCpuTempOk;
  
  private boolean lastBoardTempOk;
  
  private boolean nowBoardTempOk;
  
  private int cpuTemperature;
  
  private int boardTemperature;
  
  Vector alarmListeners;
  
  private boolean open;


////////////////////////////////////////////////////////////////
// Logging
////////////////////////////////////////////////////////////////
   
  public static Log log = Log.getLog("sysmon");
  
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  static Class class_(String className, boolean isClass)
  {
    try
    {
      if (isClass)
        return Class.forName(className);

      return Class.forName(className).getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

  private final void init()
  {
    // The driver starts out closed. The first poll opens it.
    success = 0;
    alarmListeners = new Vector(1);
    open = false;
  }

  public BHardwareMonitorNxsPlatformService()
  {
    init();
    // The description text is taken from this module's lexicon when the component is created.
    setPlatformServiceDescription(getLexicon().getText("HardwareMonitorNxsPlatformService.description"));
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
}
