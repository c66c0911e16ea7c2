package com.tridium.sys;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.baja.io.BogDecoder;
import javax.baja.io.BogEncoder;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BStation;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;

import com.tridium.sys.station.Station;

/**
 * A station for the jobs between two runtimes (shared through this part's test-jar): the test
 * mounts and starts a station tree in its own runtime as a station does ({@link #mount}), or
 * has a second runtime serve one ({@link #serve}): a JVM of its own, booted on a home of its
 * own with the same modules, decodes the station from a bog, mounts and starts it, and runs
 * until told to stop; its station home is stations/&lt;name&gt; of that home.
 */
public final class TestStation
{
  /** Mount the station as the station of this runtime and start it with its services, as a station starts. */
  public static BComponentSpace mount(BStation station)
    throws Exception
  {
    // The space is named "station" with the ord station:, as the runtime's own station space.
    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    // The space is registered and the Station fields are set before the root is set and anything
    // starts. Services start before station.start, and the engine hears of the station last, once
    // stationStarted is true.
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
    // Services are stopped and cleared before the station itself is stopped, the reverse of mount.
    Nre.serviceManager.stopAllServices();
    Nre.serviceManager.clearAllServices();
    station.stop();
    Station.stationStarted = false;
    BComponentSpace space = station.getComponentSpace();
    // The space is null when the station was never mounted.
    if (space != null) BLocalHost.INSTANCE.removeNavChild(space);
    Station.station = null;
  }

  /**
   * A station of the name with a folder "Services" holding a user service "UserService" whose
   * admin has the password.
   */
  public static BStation make(String name, String adminPassword)
  {
    BStation station = new BStation();
    station.setString(BStation.stationName, name, null);
    BFolder services = new BFolder();
    station.add("Services", services);
    BUserService users = new BUserService();
    // The admin password is stored with the PBKDF2-HMAC-SHA256 encoding.
    users.getAdmin().setPassword(BPassword.make(adminPassword, BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE));
    services.add("UserService", users);
    return station;
  }

  /** Waits until the condition holds, at most 30 seconds (else an AssertionError naming what). */
  public static void await(String what, Callable<Boolean> condition)
    throws Exception
  {
    // 600 tries × 50 ms = 30 s. An exception from the condition ends the wait at once.
    for (int i = 0; i < 600; ++i) { if (condition.call()) return; Thread.sleep(50); }
    throw new AssertionError("timed out waiting for " + what);
  }

  /** A port of the host that nothing listens on now. */
  public static int freePort(String host)
    throws Exception
  {
    // Port 0 lets the system pick the port. The socket closes when the try ends, so the port is
    // only known to be free at that moment.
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
    // Each serve gets its own temporary folder, so two served stations share neither home nor bog.
    final File dir = Files.createTempDirectory("station").toFile();
    final String name = station.getStationName();
    final File home = ModuleTestHome.make(new File(dir, "home"));
    // Written as UTF-8, as main reads it back.
    Files.write(new File(dir, "station.bog").toPath(), BogEncoder.marshal(station).getBytes("UTF-8"));
    final Served s = new Served(dir);
    s.thread = new Thread("TestStation")
    {
      public void run()
      {
        // The working folder is dir, so "station.bog" and the "stop" file resolve there. A failed
        // launch leaves its exception text as the output that stop returns.
        try { s.output = ModuleTestHome.launch(home, dir, new String[] { "-Dfox.bind=" + host }, "baja:" + TestStation.class.getName(), "station.bog", name); }
        catch (Exception e) { s.output = e.toString(); }
      }
    };
    // As a daemon, a runtime that never stops does not keep the test JVM alive.
    s.thread.setDaemon(true);
    s.thread.start();
    // The runtime has 60 s to start answering on the port.
    long end = System.currentTimeMillis() + 60000;
    while (true)
    {
      try (Socket c = new Socket())
      {
        // A connection within 500 ms means the fox service is listening.
        c.connect(new InetSocketAddress(host, port), 500);
        return s;
      }
      catch (Exception e)
      {
        // The wait ends early once the launcher thread has ended, since the runtime is then gone.
        // The runtime's output goes into the message.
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
      // main polls for this file every 100 ms in its working folder.
      new File(dir, "stop").createNewFile();
      // At most 30 s; if the runtime has not ended by then, the output may still be null.
      thread.join(30000);
      return output;
    }

    private final File dir;
    private Thread thread;
    /**
     * volatile because the launcher thread writes it and the test thread reads it.
     */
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
    // args[0] is relative to the working folder.
    BStation station = (BStation)BogDecoder.unmarshal(new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8"));
    // The name is set after decoding because the bog does not hold it.
    station.setString(BStation.stationName, args[1], null);
    // the station's home (file:^) is stations/<name> of the home, as a station launched by name has
    Nre.stationHome = new File(Nre.bajaHome, "stations/" + args[1]);
    Nre.stationHome.mkdirs();
    mount(station);
    System.out.println("serving " + station.getStationName());
    // The 300 s cap ends a runtime whose stop file never comes.
    long end = System.currentTimeMillis() + 300000;
    while (!new File("stop").exists() && System.currentTimeMillis() < end) Thread.sleep(100);
    unmount(station);
  }

  /**
   * A test begins behind a licence check that refused (no licence is made here): the fatal fault
   * that the check left on a driver's network, device or proxy extension (its fatalCause) is
   * cleared by the test's own call, and its status updated, as a licensed start would leave it.
   */
  public static void behindLicence(Object c)
    throws Exception
  {
    // The first class declaring fatalCause wins; with none, nothing is changed.
    for (Class<?> k = c.getClass(); k != null; k = k.getSuperclass())
    {
      java.lang.reflect.Field f;
      try { f = k.getDeclaredField("fatalCause"); } catch (NoSuchFieldException e) { continue; }
      f.setAccessible(true);
      f.set(c, null);
      // getMethod finds only a public updateStatus, inherited ones included. It runs after the
      // fault is cleared so the status reflects it.
      c.getClass().getMethod("updateStatus").invoke(c);
      return;
    }
  }
}
