package com.tridium.platDataRecoveryTest;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.util.BServiceContainer;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;

import com.tridium.platDataRecovery.BDataRecoveryService;
import com.tridium.platDataRecovery.BDataRecoveryServiceStatus;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManager;
import com.tridium.platDataRecovery.config.BDataRecoveryConfig;
import com.tridium.platDataRecovery.config.BDataRecoveryFullPolicy;
import com.tridium.platform.BPlatformServiceContainer;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;
import com.tridium.sys.schema.Fw;

/**
 * One run of a station with a data recovery service, in a runtime of its own (launched by the
 * test on a home that the runs share): "write key=value..." records each pair from the station's
 * source and ends the runtime without a save, as a power cut would ("saveStation" does the same
 * under that full policy); "read" starts again and prints what the service gave back to the
 * source. The service's start refuses at its licence check (no
 * licence is shipped); each run begins behind that check, going on as the start does past it.
 */
public class DataRecoveryRun
{
  public static void main(String[] args)
    throws Exception
  {
    File stationHome = new File(System.getProperty("baja.home"), "stations/recovery");
    stationHome.mkdirs();
    Nre.stationHome = stationHome;
    BStation station = new BStation();
    station.setStationName("recovery");
    BServiceContainer services = new BServiceContainer();
    BPlatformServiceContainer platform = new BPlatformServiceContainer();
    platform.add("SystemPlatformService", new BSystemPlatformService());
    BDataRecoveryService service = new BDataRecoveryService();
    platform.add("DataRecoveryService", service);
    services.add("PlatformServices", platform);
    station.add("Services", services);
    BRecordingSource source = new BRecordingSource();
    station.add("Source", source);
    // mounted and started as a station starts
    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    BLocalHost.INSTANCE.addNavChild(space);
    Station.space = space;
    Station.station = station;
    space.setRootComponent(station);
    Nre.serviceManager.startAllServices();
    station.start();
    Station.stationStarted = true;
    System.out.println("start: " + service.getDataRecoveryStatus());

    service.fw(Fw.INITIALIZE_PLATFORM, null, null, null, null);
    BDataRecoveryConfig config = service.getDataRecoveryConfiguration();
    if (args[0].equals("saveStation")) config.setActiveFullPolicy(BDataRecoveryFullPolicy.saveStation);
    System.out.println("config: blocks=" + config.getNumberBlocks() + " active=" + new File(config.getActiveDirectory()).getName());
    startBehindTheLicenceCheck(service);
    System.out.println("behind the check: " + service.getDataRecoveryStatus());

    if (!args[0].equals("read"))
    {
      for (int i=1; i<args.length; ++i)
      {
        String[] kv = args[i].split("=");
        System.out.println("append " + kv[0] + ": " + service.append(source, BString.make(kv[0]), kv[1].getBytes("UTF-8")));
      }
      BDataRecoveryBlockManager[] blocks = (BDataRecoveryBlockManager[])service.getDataRecoveryBlocks().getChildren(BDataRecoveryBlockManager.class);
      for (int i=0; i<blocks.length; ++i)
        System.out.println("block " + i + ": " + blocks[i].getCurrentManagerStatus() + " used=" + blocks[i].getUsedSpace());
    }
    else
    {
      System.out.print("restored:\n" + source.restored);
    }
  }

  /** What the service's start does past its licence check. */
  static void startBehindTheLicenceCheck(BDataRecoveryService s)
    throws Exception
  {
    if (!s.isValidPlatform()) throw new IllegalStateException("no data recovery store on this host");
    field("serviceStarted").setBoolean(s, true);
    s.setDataRecoveryStatus(BDataRecoveryServiceStatus.starting);
    Constructor<?> entry = Class.forName(BDataRecoveryService.class.getName() + "$ApplicationEntry").getDeclaredConstructors()[0];
    entry.setAccessible(true);
    HashMap<Object, Object> known = new HashMap<Object, Object>();
    known.put(s.getOrdInSession(), entry.newInstance(s.getOrdInSession().encodeToString(), (byte)0, 0));
    field("knownApplications").set(s, known);
    Method configure = BDataRecoveryService.class.getDeclaredMethod("configureDataRecoveryBlocks", BDataRecoveryConfig.class, boolean.class);
    configure.setAccessible(true);
    configure.invoke(s, s.getDataRecoveryConfiguration(), true);
    s.doRefreshPersistentStorageSize();
    field("serviceStartTimeMilliseconds").setLong(s, System.currentTimeMillis());
    s.setDataRecoveryStatus(BDataRecoveryServiceStatus.ready);
  }

  static Field field(String name)
    throws Exception
  {
    Field f = BDataRecoveryService.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
