package com.tridium.sys;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.baja.io.BogDecoder;
import javax.baja.io.BogEncoder;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import com.tridium.sys.station.Station;

/**
 * A station for the jobs between two runtimes (shared through this part's test-jar): the test
 * mounts and starts a station tree in its own runtime as a station does ({@link #mount}), or
 * has a second runtime serve one ({@link #serve}): a JVM of its own, booted on a home of its
 * own with the same modules, decodes the station from a bog, mounts and starts it, and runs
 * until told to stop.
 */
public final class TestStation
{
  /** Mount the station as the station of this runtime and start it with its services, as a station starts. */
  public static BComponentSpace mount(BStation station)
    throws Exception
  {
    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    BLocalHost.INSTANCE.addNavChild(space);
    Station.space = space;
    Station.station = station;
    space.setRootComponent(station);
    Nre.serviceManager.startAllServices();
    station.start();
    Station.stationStarted = true;
    Nre.engineManager.stationStarted(station);
    return space;
  }

  /** Stop the station that mount started and take it out of this runtime. */
  public static void unmount(BStation station)
  {
    Nre.serviceManager.stopAllServices();
    Nre.serviceManager.clearAllServices();
    station.stop();
    Station.stationStarted = false;
    BComponentSpace space = station.getComponentSpace();
    if (space != null) BLocalHost.INSTANCE.removeNavChild(space);
    Station.station = null;
  }

  /** A port of the host that nothing listens on now. */
  public static int freePort(String host)
    throws Exception
  {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(host)))
    {
      return s.getLocalPort();
    }
  }

  /**
   * A second runtime that serves the station (of the station name it has; that name is not
   * saved in a bog): its fox service listens on host (system property "fox.bind") at the port
   * its bog gives. Returns once the port answers.
   */
  public static Served serve(BStation station, String host, int port)
    throws Exception
  {
    final File dir = Files.createTempDirectory("station").toFile();
    final String name = station.getStationName();
    final File home = ModuleTestHome.make(new File(dir, "home"));
    Files.write(new File(dir, "station.bog").toPath(), BogEncoder.marshal(station).getBytes("UTF-8"));
    final Served s = new Served(dir);
    s.thread = new Thread("TestStation")
    {
      public void run()
      {
        try { s.output = ModuleTestHome.launch(home, dir, new String[] { "-Dfox.bind=" + host }, "baja:" + TestStation.class.getName(), "station.bog", name); }
        catch (Exception e) { s.output = e.toString(); }
      }
    };
    s.thread.setDaemon(true);
    s.thread.start();
    long end = System.currentTimeMillis() + 60000;
    while (true)
    {
      try (Socket c = new Socket())
      {
        c.connect(new InetSocketAddress(host, port), 500);
        return s;
      }
      catch (Exception e)
      {
        if (!s.thread.isAlive() || System.currentTimeMillis() > end)
          throw new IllegalStateException("station does not serve: " + s.stop());
        Thread.sleep(100);
      }
    }
  }

  /** The second runtime serving a station. */
  public static final class Served
  {
    Served(File dir) { this.dir = dir; }

    /** Stop the runtime; returns what it printed. */
    public String stop()
      throws Exception
    {
      new File(dir, "stop").createNewFile();
      thread.join(30000);
      return output;
    }

    private final File dir;
    private Thread thread;
    private volatile String output;
  }

  /**
   * The second runtime's main (on the home of -Dbaja.home, in the working folder given): serve
   * the station of the bog args[0], named args[1], until the file "stop" appears in the working
   * folder.
   */
  public static void main(String[] args)
    throws Exception
  {
    BStation station = (BStation)BogDecoder.unmarshal(new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8"));
    station.setString(BStation.stationName, args[1], null);
    // the station home a station launched by name has (its saves and backups are there)
    Nre.stationHome = new File(Sys.getBajaHome(), "stations" + File.separator + args[1]);
    Nre.stationHome.mkdirs();
    mount(station);
    System.out.println("serving " + station.getStationName());
    long end = System.currentTimeMillis() + 300000;
    while (!new File("stop").exists() && System.currentTimeMillis() < end) Thread.sleep(100);
    unmount(station);
  }
}
