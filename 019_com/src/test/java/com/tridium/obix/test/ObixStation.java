package com.tridium.obix.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;

import javax.baja.alarm.BAlarmService;
import javax.baja.category.BCategoryService;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.ext.BLimitEnable;
import javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.driver.BDriverContainer;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.job.BJobService;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.security.BPassword;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;
import javax.baja.web.BAuthenticationType;
import javax.baja.web.BWebService;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.program.BCode;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

/**
 * The station of the oBIX tests, mounted in the runtime of the test as a station mounts itself:
 * its services (users, the web service on 127.0.0.1 at a free port with basic authentication,
 * alarms, histories, jobs), the oBIX network under the drivers with its server, and a plant to serve
 * (a folder with a writable temperature with a high limit alarm, a writable pump, a program and a
 * history of the temperature). The services start as a station starts them, all but the oBIX
 * server's, which holds the server's licence check: the tests begin behind that check (this home
 * has no licence, and a server started as a station starts it refuses every request).
 */
public class ObixStation
{
  public static final String PASSWORD = "boiler-42";

  public static BStation station;
  public static BObixNetwork network;
  public static BWebService web;
  public static BFolder plant;
  public static BNumericWritable supplyTemp;
  public static BBooleanWritable pumpOn;
  public static BCode program;
  public static BAlarmService alarms;
  public static int port;

  public static synchronized int mount()
    throws Exception
  {
    if (web != null) return port;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
    System.setProperty("web.bindAddress", "127.0.0.1");
    network = new BObixNetwork();
    station = make("plant", network);
    BComponent services = station.get("Services").asComponent();
    BUserService users = new BUserService();
    users.getAdmin().setPassword(BPassword.make(PASSWORD));
    services.add("UserService", users);
    web = new BWebService();
    web.setHttpPort(port);
    web.setAuthenticationScheme(BAuthenticationType.basic);
    services.add("WebService", web);
    alarms = (BAlarmService)services.get("AlarmService");

    plant = new BFolder();
    supplyTemp = new BNumericWritable();
    supplyTemp.setFacets(BFacets.makeNumeric(BUnit.getUnit("celsius"), 1));
    supplyTemp.setFallback(new BStatusNumeric(21.5));
    supplyTemp.add("alarm", highLimitAlarm(80));
    plant.add("supplyTemp", supplyTemp);
    pumpOn = new BBooleanWritable();
    pumpOn.setFallback(new BStatusBoolean(true));
    plant.add("pumpOn", pumpOn);
    program = new BCode();
    program.setSource("if (supplyTemp > 80) alarm();");
    plant.add("program", program);
    station.add("Plant", plant);

    start(station, network.getServer());
    web.stationStarted();
    supplyTemp.execute();
    pumpOn.execute();
    history();

    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end)
    {
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) { break; }
      catch (java.io.IOException e) { Thread.sleep(50); }
    }
    return port;
  }

  /**
   * A station of the name, its folder stations/name of the home: services (platform, categories,
   * alarms, histories, jobs) and the oBIX network under its drivers.
   */
  static BStation make(String name, BObixNetwork network)
  {
    File stationHome = new File(Sys.getBajaHome(), "stations/" + name);
    stationHome.mkdirs();
    Nre.stationHome = stationHome;
    BStation station = new BStation();
    station.setStationName(name);
    BComponent services = new BComponent();
    services.add("PlatformService", new BSystemPlatformService());
    services.add("CategoryService", new BCategoryService());
    services.add("AlarmService", new BAlarmService());
    services.add("HistoryService", new BHistoryService());
    services.add("JobService", new BJobService());
    station.add("Services", services);
    BDriverContainer drivers = new BDriverContainer();
    drivers.add("ObixNetwork", network);
    station.add("Drivers", drivers);
    return station;
  }

  /**
   * Mounts the station in the station space and starts it and its services as a station starts
   * them, all but the one to skip; its history database becomes the host's history space.
   */
  static void start(BStation station, BComponent skip)
    throws Exception
  {
    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    BLocalHost.INSTANCE.addNavChild(space);
    Station.space = space;
    space.setRootComponent(station);
    Station.station = station;
    station.start();
    BComponent[] svcs = Nre.serviceManager.getAllServices();
    for (int i = 0; i < svcs.length; ++i)
      if (svcs[i] != skip) Nre.serviceManager.startService(svcs[i]);
    Station.stationStarted = true;
    // as the station's nav does: the local history database is the "history" space of the host
    BLocalHost.INSTANCE.addNavChild(((BHistoryService)station.get("Services").asComponent().get("HistoryService")).getDatabase());
  }

  /** A high limit alarm at the limit, in the default alarm class, sent as "too hot". */
  static BAlarmSourceExt highLimitAlarm(double limit)
  {
    BAlarmSourceExt ext = new BAlarmSourceExt();
    BOutOfRangeAlgorithm alg = new BOutOfRangeAlgorithm();
    BLimitEnable le = new BLimitEnable();
    le.setHighLimitEnable(true);
    alg.setLimitEnable(le);
    alg.setHighLimit(limit);
    alg.setLowLimit(-100);
    ext.setOffnormalAlgorithm(alg);
    ext.setAlarmClass("defaultAlarmClass");
    ext.setAlarmEnable(BAlarmTransitionBits.make(BAlarmTransitionBits.TO_OFFNORMAL | BAlarmTransitionBits.TO_NORMAL));
    ext.setSourceName(BFormat.make("supplyTemp"));
    ext.setToOffnormalText(BFormat.make("too hot"));
    return ext;
  }

  /** The history plant/supplyTemp with three records, a quarter of an hour apart. */
  static void history()
    throws Exception
  {
    BHistoryService hs = (BHistoryService)station.get("Services").asComponent().get("HistoryService");
    BHistoryId id = BHistoryId.make("plant", "supplyTemp");
    BHistoryConfig config = new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec());
    config.setTimeZone(BTimeZone.getTimeZone("America/New_York"));
    config.add("valueFacets", BFacets.makeNumeric(BUnit.getUnit("celsius"), 1));
    hs.getDatabase().createHistory(config);
    BIHistory h = hs.getDatabase().getHistory(id);
    BAbsTime t0 = BAbsTime.make(2026, BMonth.march, 1, 8, 0);
    for (int i = 0; i < 3; ++i)
      h.append(new BNumericTrendRecord().set(t0.add(BRelTime.makeMinutes(15 * i)), 20.5 + i, BStatus.ok));
  }

  /** The lobby uri of the server, for a client of it. */
  public static String lobby() { return "http://127.0.0.1:" + port + "/obix/"; }

////////////////////////////////////////////////////////////////
// HTTP
////////////////////////////////////////////////////////////////

  /** Status, content type and body of a request with basic credentials (none when user is null). */
  public static String request(String method, String path, String user, String password, String body)
    throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(5000);
    c.setReadTimeout(20000);
    c.setRequestMethod(method);
    if (user != null)
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
    if (body != null)
    {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "text/xml");
      try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes("UTF-8")); }
    }
    int status = c.getResponseCode();
    InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    if (in != null) { byte[] b = new byte[8192]; for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n); in.close(); }
    c.disconnect();
    return status + " " + c.getContentType() + "\n" + buf.toString("UTF-8");
  }

  public static String get(String path)
    throws Exception
  {
    return request("GET", path, "admin", PASSWORD, null);
  }
}
