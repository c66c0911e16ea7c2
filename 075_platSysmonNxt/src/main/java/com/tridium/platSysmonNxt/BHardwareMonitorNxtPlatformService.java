/*
 * Polls a platform-specific driver for CPU, RAM and board temperatures and stores them in
 * read-only properties. For each reading it raises or clears a platform alarm when the reading
 * crosses its configured high limit. On station start the subclass libraries load, a periodic
 * clock ticket is scheduled at the poll rate, and each alarm proxy is bound to its alarm support;
 * a poll-rate change reschedules the ticket. Each poll opens the driver if needed, reads into a
 * shared nine-slot array, and judges the old and new readings against the limit, so an event fires
 * only on a transition. Listeners register on all three proxies at once, while the service itself
 * refuses to fire or acknowledge alarms directly.
 */
package com.tridium.platSysmonNxt;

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
 * Platform Service that polls the hardware monitor for cpu, board and ram
 * temperatures and raises platform alarms when they exceed their limits.
 * The driver access is implemented by platform specific subclasses.
 */
public abstract class BHardwareMonitorNxtPlatformService
        extends BPlatformService
        implements BIAlarmablePlatformService
{
  // Configuration properties
  public static final Property sysmonPollRate = newProperty(0, BRelTime.makeSeconds(15),
          BFacets.make(BFacets.SHOW_SECONDS, BBoolean.TRUE,
                  BFacets.MIN, BRelTime.makeMinutes(0),
                  BFacets.MAX, BRelTime.makeMinutes(15)));

  /**
   * Latest CPU reading, written only by doPoll; its previous value also serves as the "was ok"
   * state on the next poll.
   */
  public static final Property cpuTemp = newProperty(Flags.READONLY, 0.0f,
          BFacets.make(BFacets.UNITS,
                  UnitDatabase.getUnit("celsius")));

  /**
   * High limit for the CPU reading: a reading equal to or above it is a fault, because the check
   * is strictly less-than. The facets bound the editable value to 1 through 120 Celsius.
   */
  public static final Property cpuTempHi = newProperty(0, 75.0f,
          BFacets.makeInt(UnitDatabase.getUnit("celsius"), 1, 120));

  public static final Property boardTemp = newProperty(Flags.READONLY, 0.0f,
          BFacets.make(BFacets.UNITS, UnitDatabase.
                  getUnit("celsius")));

  public static final Property boardTempHi = newProperty(0, 70.0f,
          BFacets.makeInt(UnitDatabase.getUnit("celsius"), 1, 120));

  public static final Property ramTemp = newProperty(Flags.READONLY, 0.0f,
          BFacets.make(BFacets.UNITS,
                  UnitDatabase.getUnit("celsius")));

  public static final Property ramTempHi = newProperty(0, 70.0f,
          BFacets.makeInt(UnitDatabase.getUnit("celsius"), 1, 120));

  /**
   * Support holding the fault and normal texts and the alarmType metadata; it is built by the
   * static initializer below and builds every CPU alarm record.
   */
  public static final Property cpuTemperatureAlarmSupport =
          newProperty(0, initCpuTemperatureAlarmSupport(), null);

  /**
   * Hidden proxy that delivers CPU alarm records to listeners; being transient it is not
   * persisted, so doStationStarted links it to its support again.
   */
  public static final Property cpuTemperatureAlarmProxy =
          newProperty(Flags.HIDDEN | Flags.TRANSIENT, new BPlatformAlarmProxy(), null);

  public static final Property boardTemperatureAlarmSupport =
          newProperty(0, initBoardTemperatureAlarmSupport(), null);

  public static final Property boardTemperatureAlarmProxy =
          newProperty(Flags.HIDDEN | Flags.TRANSIENT, new BPlatformAlarmProxy(), null);

  public static final Property ramTemperatureAlarmSupport =
          newProperty(0, initRamTemperatureAlarmSupport(), null);

  public static final Property ramTemperatureAlarmProxy =
          newProperty(Flags.HIDDEN | Flags.TRANSIENT, new BPlatformAlarmProxy(), null);

  public BRelTime getSysmonPollRate()
  {
    return (BRelTime) get(sysmonPollRate);
  }

  public void setSysmonPollRate(BRelTime v)
  {
    set(sysmonPollRate, v, null);
  }

  public float getCpuTemp()
  {
    return getFloat(cpuTemp);
  }

  public void setCpuTemp(float v)
  {
    setFloat(cpuTemp, v, null);
  }

  public float getCpuTempHi()
  {
    return getFloat(cpuTempHi);
  }

  public void setCpuTempHi(float v)
  {
    setFloat(cpuTempHi, v, null);
  }

  public float getBoardTemp()
  {
    return getFloat(boardTemp);
  }

  public void setBoardTemp(float v)
  {
    setFloat(boardTemp, v, null);
  }

  public float getBoardTempHi()
  {
    return getFloat(boardTempHi);
  }

  public void setBoardTempHi(float v)
  {
    setFloat(boardTempHi, v, null);
  }

  public float getRamTemp()
  {
    return getFloat(ramTemp);
  }

  public void setRamTemp(float v)
  {
    setFloat(ramTemp, v, null);
  }

  public float getRamTempHi()
  {
    return getFloat(ramTempHi);
  }

  public void setRamTempHi(float v)
  {
    setFloat(ramTempHi, v, null);
  }

  public BPlatformAlarmSupport getCpuTemperatureAlarmSupport()
  {
    return (BPlatformAlarmSupport) get(cpuTemperatureAlarmSupport);
  }

  public void setCpuTemperatureAlarmSupport(BPlatformAlarmSupport v)
  {
    set(cpuTemperatureAlarmSupport, v, null);
  }

  public BPlatformAlarmProxy getCpuTemperatureAlarmProxy()
  {
    return (BPlatformAlarmProxy) get(cpuTemperatureAlarmProxy);
  }

  public void setCpuTemperatureAlarmProxy(BPlatformAlarmProxy v)
  {
    set(cpuTemperatureAlarmProxy, v, null);
  }

  public BPlatformAlarmSupport getBoardTemperatureAlarmSupport()
  {
    return (BPlatformAlarmSupport) get(boardTemperatureAlarmSupport);
  }

  public void setBoardTemperatureAlarmSupport(BPlatformAlarmSupport v)
  {
    set(boardTemperatureAlarmSupport, v, null);
  }

  public BPlatformAlarmProxy getBoardTemperatureAlarmProxy()
  {
    return (BPlatformAlarmProxy) get(boardTemperatureAlarmProxy);
  }

  public void setBoardTemperatureAlarmProxy(BPlatformAlarmProxy v)
  {
    set(boardTemperatureAlarmProxy, v, null);
  }

  public BPlatformAlarmSupport getRamTemperatureAlarmSupport()
  {
    return (BPlatformAlarmSupport) get(ramTemperatureAlarmSupport);
  }

  public void setRamTemperatureAlarmSupport(BPlatformAlarmSupport v)
  {
    set(ramTemperatureAlarmSupport, v, null);
  }

  public BPlatformAlarmProxy getRamTemperatureAlarmProxy()
  {
    return (BPlatformAlarmProxy) get(ramTemperatureAlarmProxy);
  }

  public void setRamTemperatureAlarmProxy(BPlatformAlarmProxy v)
  {
    set(ramTemperatureAlarmProxy, v, null);
  }

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHardwareMonitorNxtPlatformService.class);
  private static final BIcon icon = BIcon.std("connection.png");
  /**
   * Startup steps and readings go to this trace log, while driver errors and alarm transitions are
   * printed to standard output.
   */
  public static Log log = Log.getLog("sysmon");

  private static final String ALARM_TYPE_CPU_TEMPERATURE = "cpu temperature";
  private static final String ALARM_TYPE_BOARD_TEMPERATURE = "board temperature";
  private static final String ALARM_TYPE_RAM_TEMPERATURE = "ram temperature";

  private Clock.Ticket sysmonTicket;

  /**
   * Per-sensor flags: "last" is whether the previously stored reading was below its limit, "now"
   * whether the fresh reading is; only a mismatch fires an event.
   */
  private boolean lastCpuTempOk;
  private boolean nowCpuTempOk;
  private boolean lastBoardTempOk;
  private boolean nowBoardTempOk;
  private boolean lastRamTempOk;
  private boolean nowRamTempOk;

  private int cpuTemperature;
  private int boardTemperature;
  private int ramTemperature;
  /**
   * Driver output buffer, allocated with nine slots in initFields; doPoll takes CPU from slot 0,
   * RAM from slot 3 and board from slot 6.
   */
  private int[] temperatures;

  /* indicates sucessful opening of diagbase driver */
  protected boolean open;

  Vector alarmListeners;

  /**
   * Return code of the most recent open attempt, printed when the driver fails to open.
   */
  int errorCode;

  /**
   * Libraries are loaded before the ticket is scheduled, because every tick calls the subclass
   * driver methods.
   */
  public void doStationStarted(BStation station)
  {
    super.doStationStarted(station);

    log.trace("......loading sysmon libraries");
    loadLibraries();

    log.trace("......symon libraries loaded");
    // Cancelling any earlier ticket keeps a restart from leaving two periodic polls running.
    if (sysmonTicket != null)
      sysmonTicket.cancel();

    log.trace("......sysmon poll rate " + getSysmonPollRate());
    sysmonTicket = Clock.schedulePeriodically(this, getSysmonPollRate(), poll, null);

    // Links each transient proxy to its support so alarms raised by later polls go through a
    // configured proxy.
    getCpuTemperatureAlarmProxy().setAlarmSupport(getCpuTemperatureAlarmSupport());
    getBoardTemperatureAlarmProxy().setAlarmSupport(getBoardTemperatureAlarmSupport());
    getRamTemperatureAlarmProxy().setAlarmSupport(getRamTemperatureAlarmSupport());
  }

  /**
   * Handle property changes.
   *
   * @param prop    Property
   * @param context Context
   */
  public void changed(Property prop, Context context)
  {
    // Edits made before the service runs are ignored, so they never schedule a ticket;
    // doStationStarted schedules the first one.
    if (!isRunning()) return;
    super.changed(prop, context);
    // Only a poll-rate change replaces the ticket; limit changes need no rescheduling because
    // doPoll reads the limits each time.
    if (prop == sysmonPollRate)
    {
      if (sysmonTicket != null) sysmonTicket.cancel();
      sysmonTicket = Clock.schedulePeriodically(this, getSysmonPollRate(), poll, null);
    }
  }

  /**
   * Reads the temperatures from the driver and fires alarms on limit changes.
   *
   * @param context Context
   */
  public void doPoll(Context context)
  {
    log.trace("sysmonNxt poll");

    // The driver opens lazily: the subclass open() sets the open flag only on success, so a
    // failure skips this poll and the next poll tries again.
    if (!open)
    {
      errorCode = open();
      if (!open)
      {
        System.out.println("diagbase driver error " + errorCode);
        return;
      }

    }

    try
    {
      // A nonzero result is a read failure; the driver is closed so that, once the open flag is
      // cleared, the next poll reopens it.
      if (readTemperatures(temperatures) != 0)
      {
        System.out.println("unable to read temperatures");
        close();
        return;
      }
      // compare the previous reading before it is overwritten
      cpuTemperature = temperatures[0];
      // With a limit of 75, a stored 0 and a new 80 give last true and now false, firing a fault.
      // A later 80 gives both false and fires nothing. A following 74 fires to-normal.
      lastCpuTempOk = getCpuTemp() < getCpuTempHi();
      setCpuTemp(cpuTemperature);
      ramTemperature = temperatures[3];
      lastRamTempOk = getRamTemp() < getRamTempHi();
      setRamTemp(ramTemperature);
      boardTemperature = temperatures[6];
      lastBoardTempOk = getBoardTemp() < getBoardTempHi();
      setBoardTemp(boardTemperature);

      log.trace("cpuBoardTemp --> " + cpuTemperature);
      log.trace("mainBoardTemp --> " + boardTemperature);
      log.trace("ramBoardTemp --> " + ramTemperature);

      // Both flags are judged against the same current limit, so an event fires only when the
      // reading itself crosses it.
      nowCpuTempOk = cpuTemperature < getCpuTempHi();
      nowBoardTempOk = boardTemperature < getBoardTempHi();
      nowRamTempOk = ramTemperature < getRamTempHi();

      // Each sensor is handled on its own: its support builds the record and its proxy delivers it
      // to registered listeners.
      if (nowCpuTempOk != lastCpuTempOk)
      {
        if (nowCpuTempOk)
        {
          System.out.println("cpuTemp --> OK");
          BPlatformServiceAlarmRecord alarmRecord = getCpuTemperatureAlarmSupport().makeToNormal();
          getCpuTemperatureAlarmProxy().firePlatformServiceAlarmEvent(alarmRecord);
        }
        else
        {
          System.out.println("cpuTemp --> FAILED");
          BPlatformServiceAlarmRecord alarmRecord = getCpuTemperatureAlarmSupport().makeNewFaultAlarm();
          getCpuTemperatureAlarmProxy().firePlatformServiceAlarmEvent(alarmRecord);
        }
      }
      if (nowBoardTempOk != lastBoardTempOk)
      {
        if (nowBoardTempOk)
        {
          System.out.println("boardTemp --> OK");
          BPlatformServiceAlarmRecord alarmRecord = getBoardTemperatureAlarmSupport().makeToNormal();
          getBoardTemperatureAlarmProxy().firePlatformServiceAlarmEvent(alarmRecord);
        }
        else
        {
          System.out.println("boardTemp --> FAILED");
          BPlatformServiceAlarmRecord alarmRecord = getBoardTemperatureAlarmSupport().makeNewFaultAlarm();
          getBoardTemperatureAlarmProxy().firePlatformServiceAlarmEvent(alarmRecord);
        }
      }
      if (nowRamTempOk != lastRamTempOk)
      {
        if (nowRamTempOk)
        {
          System.out.println("ramTemp --> OK");
          BPlatformServiceAlarmRecord alarmRecord = getRamTemperatureAlarmSupport().makeToNormal();
          getRamTemperatureAlarmProxy().firePlatformServiceAlarmEvent(alarmRecord);
        }
        else
        {
          System.out.println("ramTemp --> FAILED");
          BPlatformServiceAlarmRecord alarmRecord = getRamTemperatureAlarmSupport().makeNewFaultAlarm();
          getRamTemperatureAlarmProxy().firePlatformServiceAlarmEvent(alarmRecord);
        }
      }
    }
    catch (Exception e)
    {
      // Any exception, including one from alarm delivery, ends this poll with a message only; the
      // ticket is not cancelled, so polling continues.
      System.out.println("exception in sysmonNxt doPoll()");
    }

  }

  // load all necessary libraries.  keep here since platform dependent
  protected abstract void loadLibraries();

  // *********** sysmon_drv interface
  protected abstract int open();

  /**
   * Called by doPoll after a failed read; zero signals success.
   */
  protected abstract int close();

  /**
   * Implementations fill the given array and return zero on success; doPoll treats any other value
   * as a failed read.
   */
  protected abstract int readTemperatures(int[] results);

  public BIcon getIcon()
  {
    return icon;
  }

  /**
   * The service is registered under its own base type only.
   */
  public Type[] getServiceTypes()
  {
    return new Type[]{
            TYPE,
    };
  }

  /**
   * The same listener goes onto all three proxies, so it receives CPU, board and RAM events alike.
   */
  public void addPlatformServiceAlarmListener(PlatformServiceAlarmListener l)
  {
    getCpuTemperatureAlarmProxy().addPlatformServiceAlarmListener(l);
    getBoardTemperatureAlarmProxy().addPlatformServiceAlarmListener(l);
    getRamTemperatureAlarmProxy().addPlatformServiceAlarmListener(l);
  }

  public void removePlatformServiceAlarmListener(PlatformServiceAlarmListener l)
  {
    getCpuTemperatureAlarmProxy().removePlatformServiceAlarmListener(l);
    getBoardTemperatureAlarmProxy().removePlatformServiceAlarmListener(l);
    getRamTemperatureAlarmProxy().removePlatformServiceAlarmListener(l);
  }

  /**
   * Events are fired only through the per-sensor proxies, so calling this on the service throws.
   */
  public void firePlatformServiceAlarmEvent(BPlatformServiceAlarmRecord ar)
  {
    throw new IllegalStateException();
  }

  /**
   * Acknowledgement is not handled by the service itself and always throws.
   */
  public BBoolean ackAlarm(BPlatformServiceAlarmRecord alarm)
  {
    throw new IllegalStateException();
  }

  ////////////////////////////////////////////////////////////////
// Initializers
////////////////////////////////////////////////////////////////

  static BPlatformAlarmSupport initCpuTemperatureAlarmSupport()
  {
    // Runs from a static property initializer, so it uses no instance state; the texts are lexicon
    // references inside BFormat patterns.
    BPlatformAlarmSupport alarmSup = new BPlatformAlarmSupport();
    alarmSup.setToFaultText(BFormat.make("%lexicon(platSysmonNxt:cpuTemperatureFail)%"));
    alarmSup.setToNormalText(BFormat.make("%lexicon(platSysmonNxt:cpuTemperaturePassed)%"));

    HashMap meta = new HashMap();
    // The alarmType entry lets consumers tell the three temperature alarms apart.
    meta.put("alarmType", BString.make(ALARM_TYPE_CPU_TEMPERATURE));
    alarmSup.setMetaData(BFacets.make(meta));

    return alarmSup;
  }

  static BPlatformAlarmSupport initBoardTemperatureAlarmSupport()
  {
    // Same construction as the CPU support, with the board lexicon keys and alarmType.
    BPlatformAlarmSupport alarmSup = new BPlatformAlarmSupport();
    alarmSup.setToFaultText(BFormat.make("%lexicon(platSysmonNxt:boardTemperatureFail)%"));
    alarmSup.setToNormalText(BFormat.make("%lexicon(platSysmonNxt:boardTemperaturePassed)%"));

    HashMap meta = new HashMap();
    meta.put("alarmType", BString.make(ALARM_TYPE_BOARD_TEMPERATURE));
    alarmSup.setMetaData(BFacets.make(meta));

    return alarmSup;
  }

  static BPlatformAlarmSupport initRamTemperatureAlarmSupport()
  {
    // Same construction as the CPU support, with the RAM lexicon keys and alarmType.
    BPlatformAlarmSupport alarmSup = new BPlatformAlarmSupport();
    alarmSup.setToFaultText(BFormat.make("%lexicon(platSysmonNxt:ramTemperatureFail)%"));
    alarmSup.setToNormalText(BFormat.make("%lexicon(platSysmonNxt:ramTemperaturePassed)%"));

    HashMap meta = new HashMap();
    meta.put("alarmType", BString.make(ALARM_TYPE_RAM_TEMPERATURE));
    alarmSup.setMetaData(BFacets.make(meta));

    return alarmSup;
  }

  private void initFields()
  {
    errorCode = 0;
    // Must hold at least seven entries because doPoll reads slot 6; readTemperatures writes into
    // this same array on every poll.
    temperatures = new int[9];
    alarmListeners = new Vector(1);
    open = false;
  }

  /**
   * Fields are set before the description lookup, and the driver starts closed so the first poll
   * opens it.
   */
  public BHardwareMonitorNxtPlatformService()
  {
    {
      initFields();
    }
    setPlatformServiceDescription(getLexicon().getText("HardwareMonitorNxtPlatformService.description"));
  }
}
