package com.tridium.weather.test;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.gx.Point;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.ui.BFrame;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.weather.BForecast;
import javax.baja.weather.BSunPosition;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherService;
import javax.baja.workbench.view.BWbView;

import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;
import com.tridium.weather.nws.BNwsWeatherProvider;
import com.tridium.weather.nws.NwsForecastReader;
import com.tridium.weather.ui.BWeatherManager;

/**
 * The jobs of the weather part, run through its own code as the runtime loads it (see TestHome):
 * each returns what it printed or showed.
 */
public final class WeatherJobs
{
  interface Body { void run() throws Exception; }

  /** What the body printed to System.out. */
  static String printed(Body body)
    throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try { body.run(); }
    finally { System.setOut(old); }
    return buf.toString("UTF-8").replace("\r\n", "\n");
  }

  /** NwsForecastReader's main for a place and 3 days, against the loopback feed server. */
  public static String forecastReaderMain()
    throws Exception
  {
    try (FeedServer server = FeedServer.start())
    {
      String out = printed(() -> NwsForecastReader.main(new String[] { "40.713", "-74.006", "3" }));
      return out + "requests: " + server.requests();
    }
  }

  /** BSunPosition's main for two places and dates, each in its own time zone. */
  public static String sunPositionMain()
    throws Exception
  {
    TimeZone old = TimeZone.getDefault();
    try
    {
      TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
      String richmond = printed(() -> BSunPosition.main(new String[] { "37.54", "-77.44", "2026-06-21" }));
      TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
      String sydney = printed(() -> BSunPosition.main(new String[] { "-33.87", "151.21", "2026-01-15" }));
      String usage = printed(() -> BSunPosition.main(new String[] { "37.54" }));
      return richmond + sydney + usage;
    }
    finally
    {
      TimeZone.setDefault(old);
    }
  }

  /**
   * BSunPosition's main where a sunset or sunrise falls on another UTC day at a month's end: the
   * last day of July west of UTC, the first of February east of it.
   */
  public static String sunPositionMainAtMonthEnds()
    throws Exception
  {
    TimeZone old = TimeZone.getDefault();
    try
    {
      TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
      String richmond = printed(() -> BSunPosition.main(new String[] { "37.54", "-77.44", "2026-07-31" }));
      TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
      return richmond + printed(() -> BSunPosition.main(new String[] { "-33.87", "151.21", "2026-02-01" }));
    }
    finally
    {
      TimeZone.setDefault(old);
    }
  }

  /**
   * NwsStationListLoader's main, in its own JVM whose working folder holds the three inputs under
   * the loader's fixed prefix: returns what it printed, then the station list file it wrote.
   * With the zip code file missing, it prints what its code says and writes nothing.
   */
  public static String stationListLoaderMain()
    throws Exception
  {
    File dir = Files.createTempDirectory("weatherUpdate").toFile();
    String prefix = "c:\\weatherUpdate\\";
    new File(dir, prefix).mkdirs();
    write(new File(dir, prefix + "2016_Gaz_zcta_national.txt"),
      "GEOID\tALAND\tAWATER\tALAND_SQMI\tAWATER_SQMI\tINTPTLAT\tINTPTLONG\n" +
      "23235\t52000000\t100000\t20.1\t0.04\t37.514\t-77.571\n" +
      "23250\t30000000\t50000\t11.6\t0.02\t37.507\t-77.323\n" +
      "60666\t28000000\t0\t10.8\t0\t41.979\t-87.905\n");
    write(new File(dir, prefix + "bp16jn16.dbx"),
      "VA|060|AKQ|Henrico|VA060|Henrico|51087|E|ec|37.5407|-77.4360\n" +
      "IL|014|LOT|Northern Cook|IL014|Cook|17031|C|ne|42.0450|-87.8900\n" +
      "VA|061|AKQ|Chesterfield|VA061|Chesterfield|51041|E|ec|notanumber|-77.5\n");
    write(new File(dir, prefix + "index.xml"),
      "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<wx_station_index>\n" +
      station("KRIC", "VA", "Richmond International Airport", "37.50517", "-77.31967") +
      station("KORD", "IL", "Chicago O'Hare Airport &amp; Field", "41.98", "-87.90") +
      station("KFCI", "VA", "Richmond/Chesterfield County Airport", "37.40", "-77.52") +
      station("KZZZ", "VA", "No position", "0.0", "0.0") +
      "</wx_station_index>\n");
    String run = ModuleTestHome.launch(ModuleTestHome.boot(), dir, new String[0], "weather:com.tridium.weather.nws.NwsStationListLoader");
    String list = new String(Files.readAllBytes(new File(dir, prefix + "nwsStationList.xml").toPath()), "UTF-8");
    new File(dir, prefix + "2016_Gaz_zcta_national.txt").delete();
    String missing = ModuleTestHome.launch(ModuleTestHome.boot(), dir, new String[0], "weather:com.tridium.weather.nws.NwsStationListLoader");
    return run + "----\n" + list + "----\n" + missing;
  }

  /**
   * A weather service with one NWS report (station KRIC, 3 days) in a station tree mounted by the
   * test, started as a station does: returns the report's properties once its forecast came in.
   */
  public static String weatherServiceShowsForecast()
    throws Exception
  {
    return serviceWithReport(null);
  }

  /** weatherServiceShowsForecast on a runtime whose default locale is German (the feed stays English). */
  public static String weatherServiceInAGermanLocale()
    throws Exception
  {
    java.util.Locale old = java.util.Locale.getDefault();
    try
    {
      java.util.Locale.setDefault(java.util.Locale.GERMANY);
      return serviceWithReport(null);
    }
    finally
    {
      java.util.Locale.setDefault(old);
    }
  }

  /**
   * The weather service's view (the weather manager) opened on the service of
   * weatherServiceShowsForecast in a frame once the forecast came in: returns the rows of its
   * table (name, current, today, tomorrow, ...); the frame's picture is written to the PNG file
   * named by the system property "weather.screenshot".
   */
  public static String weatherManagerShowsForecast()
    throws Exception
  {
    return serviceWithReport("manager");
  }

  /**
   * The web weather manager asked for its page on the service of weatherServiceShowsForecast once
   * the forecast came in, as the web service hands on a GET: the page.
   */
  public static String hxWeatherManagerShowsForecast()
    throws Exception
  {
    return serviceWithReport("hx");
  }

  /**
   * The views the registry offers the shell on the report of weatherServiceShowsForecast and on its
   * first forecast day once the forecast came in (its view agents; the shell's licence filter, which
   * hides every agent that requires admin write without the workbench licence, left behind); the
   * forecast view, taken from the day's list, opened on the day in a frame, its picture written to
   * the PNG file named by "weather.forecastShot": the view types, then the texts of its labels.
   */
  public static String forecastViewOfTheReport()
    throws Exception
  {
    return serviceWithReport("views");
  }

  static String reportViews(BWeatherReport report)
    throws Exception
  {
    StringBuilder s = new StringBuilder();
    BComponent day0 = (BComponent)report.get("day0");
    BWbView view = null;
    for (BComponent c : new BComponent[] { report, day0 })
    {
      AgentList list = c.getAgents(null).filter(AgentFilter.is(BWbView.TYPE));
      s.append(c.getType()).append(':');
      for (int i = 0; i < list.size(); ++i) s.append(' ').append(list.get(i).getAgentType());
      s.append('\n');
      if (c == day0) view = (BWbView)list.get("weather:ForecastView").getInstance();
    }
    shown(view, day0, 320, 90, System.getProperty("weather.forecastShot"));
    labels(view, s);
    return s.toString();
  }

  static void labels(BWidget w, StringBuilder out)
  {
    if (w instanceof BLabel && ((BLabel)w).getText().length() > 0) out.append(((BLabel)w).getText()).append('\n');
    BWidget[] kids = w.getChildWidgets();
    for (int i = 0; i < kids.length; ++i) labels(kids[i], out);
  }

  static String hxManagerPage(BWeatherService service)
    throws Exception
  {
    java.util.Map<String, String> headers = new java.util.HashMap<String, String>();
    headers.put("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0");
    com.tridium.hx.test.Servlets.Answer a = new com.tridium.hx.test.Servlets.Answer();
    BOrd ord = BOrd.make("station:|slot:/Services/WeatherService");
    ((javax.baja.hx.BHxView)javax.baja.sys.Sys.getType("weather:HxWeatherManager").getInstance()).service(
      new javax.baja.web.WebOp(ord.resolve(), new javax.baja.web.BWebService(),
        com.tridium.hx.test.Servlets.request("GET", "/ord", ord.toString(), null, headers, null),
        com.tridium.hx.test.Servlets.response(a)));
    return a.status + "\n" + a.body();
  }

  /** The report's properties once its forecast came in, or what the view named shows then. */
  static String serviceWithReport(String view)
    throws Exception
  {
    try (FeedServer server = FeedServer.start())
    {
      BStation station = new BStation();
      BComponent services = new BComponent();
      BWeatherService service = new BWeatherService();
      services.add("WeatherService", service);
      station.add("Services", services);
      BWeatherReport report = new BWeatherReport();
      BNwsWeatherProvider provider = new BNwsWeatherProvider();
      provider.setStationId("KRIC");
      provider.setOutlook(3);
      provider.setAirQualityEnabled(false);
      provider.getAdvisoriesAlarmExt().setBoolean(com.tridium.weather.nws.advisory.BNwsAdvisoryAlarmExt.enabled, false, null);
      report.setProvider(provider);
      service.add("richmond", report);
      BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
      BLocalHost.INSTANCE.addNavChild(space);
      Station.space = space;
      space.setRootComponent(station);
      station.start();
      Nre.serviceManager.startAllServices();
      try
      {
        for (int i = 0; i < 600 && report.get("day2") == null; ++i) Thread.sleep(50);
        StringBuilder s = new StringBuilder();
        s.append("report ").append(report.getName()).append(" (").append(provider.toString(null)).append(") status ").append(report.getStatus()).append('\n');
        s.append("  current: ").append(report.getCurrent().getTemp()).append(", ").append(report.getCurrent().getWeatherSummary()).append(", wind ").append(report.getCurrent().getWindDirection())
         .append(", observed ").append(!report.getCurrent().getObserved().isNull()).append('\n');
        BForecast[] days = report.getForecast();
        for (int i = 0; i < days.length; ++i)
          s.append("  ").append(report.getDisplayName(report.getSlot("day" + i), null)).append(": high ").append(days[i].getHigh())
           .append(", low ").append(days[i].getLow()).append(", precip ").append(days[i].getPrecipChance())
           .append(", ").append(days[i].getWeatherSummary()).append(", state ").append(days[i].getState()).append('\n');
        s.append("requests: ").append(server.requests());
        return view == null ? s.toString() : view.equals("hx") ? hxManagerPage(service) : view.equals("views") ? reportViews(report) : managerView(service);
      }
      finally
      {
        Nre.serviceManager.stopAllServices();
        Nre.serviceManager.clearAllServices();
        station.stop();
        BLocalHost.INSTANCE.removeNavChild(space);
      }
    }
  }

  /**
   * A report whose fox provider names a station of the station network reads the report of that
   * station's weather service (its service disabled, so it keeps the values it was saved with),
   * which a second runtime serves on the loopback address of -Dtest.fox.host: returns the local
   * report once its current temperature came over.
   */
  public static String foxProviderReadsTheRemoteReport()
    throws Exception
  {
    String host = System.getProperty("test.fox.host");
    int port = com.tridium.sys.TestStation.freePort(host);
    BStation plant = foxStation("plant", port);
    BWeatherService remote = new BWeatherService();
    remote.setEnabled(false);
    BWeatherReport source = new BWeatherReport();
    source.setForecast(new BForecast[] { new BForecast() });
    remote.add("richmond", source);
    ((BComponent)plant.get("Services")).add("WeatherService", remote);
    com.tridium.sys.TestStation.Served served = com.tridium.sys.TestStation.serve(plant, host, port);
    // the report's values (not kept in a bog) are set at the serving station over a session
    com.tridium.fox.sys.BFoxSession session = com.tridium.fox.sys.BFoxSession.make(javax.baja.naming.BHost.getHost(host), port, false);
    session.setCredentials(new javax.baja.security.BUsernameAndPassword("admin", javax.baja.security.BPassword.make("secret")));
    String at = "station:|slot:/Services/WeatherService/richmond";
    BComponent current = (BComponent)BOrd.make(at + "/current").get(session);
    current.set("temp", new javax.baja.status.BStatusNumeric(18.5));
    current.set("weatherSummary", new javax.baja.status.BStatusString("Fog"));
    BComponent day0 = (BComponent)BOrd.make(at + "/day0").get(session);
    day0.set("high", new javax.baja.status.BStatusNumeric(25));
    day0.set("weatherSummary", new javax.baja.status.BStatusString("Sunny"));
    session.disconnect();

    BStation home = foxStation("home", com.tridium.sys.TestStation.freePort("127.0.0.1"));
    com.tridium.nd.BNiagaraStation station = new com.tridium.nd.BNiagaraStation();
    station.setAddress(BOrd.make("ip:" + host));
    station.getClientConnection().setPort(port);
    station.getClientConnection().setUsername("admin");
    station.getClientConnection().setPassword(javax.baja.security.BPassword.make("secret"));
    ((BComponent)((BComponent)home.get("Services")).get("NiagaraNetwork")).add("plant", station);
    BWeatherService service = new BWeatherService();
    BWeatherReport report = new BWeatherReport();
    com.tridium.weather.fox.BFoxWeatherProvider provider = new com.tridium.weather.fox.BFoxWeatherProvider();
    provider.setStationName("plant");
    provider.setOrd(BOrd.make("slot:/Services/WeatherService/richmond"));
    report.setProvider(provider);
    service.add("fromPlant", report);
    ((BComponent)home.get("Services")).add("WeatherService", service);
    com.tridium.sys.TestStation.mount(home);
    // the station network's licence check refused (no licence here): the job begins behind it
    com.tridium.sys.TestStation.behindLicence(((BComponent)home.get("Services")).get("NiagaraNetwork"));
    try
    {
      // updated as the service's period does (the first may come before the network knows its stations);
      // an update copies the forecast, then the current conditions one by one, and sets the status last
      for (int i = 0; i < 60 && !(report.getCurrent().getTemp().getValue() == 18.5
        && "Fog".equals(report.getCurrent().getWeatherSummary().getValue()) && report.getStatus().isOk()); ++i)
      {
        report.updateWeatherReport();
        Thread.sleep(500);
      }
      return "status " + report.getStatus() + ", current: " + report.getCurrent().getTemp() + ", " + report.getCurrent().getWeatherSummary() +
        ", day0: high " + report.getForecast()[0].getHigh() + ", " + report.getForecast()[0].getWeatherSummary();
    }
    finally
    {
      com.tridium.sys.TestStation.unmount(home);
      served.stop();
    }
  }

  /** A station with a user service (admin, password "secret") and a station network (fox at the port). */
  static BStation foxStation(String name, int port)
  {
    BStation station = new BStation();
    station.setString(BStation.stationName, name, null);
    BComponent services = new BComponent();
    station.add("Services", services);
    javax.baja.user.BUserService users = new javax.baja.user.BUserService();
    users.getAdmin().setPassword(javax.baja.security.BPassword.make("secret", javax.baja.security.BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE));
    services.add("UserService", users);
    com.tridium.nd.BNiagaraNetwork network = new com.tridium.nd.BNiagaraNetwork();
    network.getFoxService().setPort(port);
    services.add("NiagaraNetwork", network);
    return station;
  }

  static String station(String id, String state, String name, String lat, String lon)
  {
    return "  <station><station_id>" + id + "</station_id><state>" + state + "</state><station_name>" + name +
      "</station_name><latitude>" + lat + "</latitude><longitude>" + lon + "</longitude></station>\n";
  }

  static void write(File f, String text)
    throws Exception
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  /** The weather manager on the service, in a frame: the rows of its table. */
  static String managerView(BWeatherService service)
    throws Exception
  {
    BWeatherManager view = new BWeatherManager();
    shown(view, service, 1100, 400, System.getProperty("weather.screenshot"));
    StringBuilder out = new StringBuilder();
    tables(view, out);
    return out.toString();
  }

  /** The view on the value, shown in a frame of the size given, its picture written to file (if any). */
  static void shown(BWbView view, BComponent value, int w, int h, String file)
    throws Exception
  {
    view.loadValue(value, null);
    BFrame frame = new BFrame("Weather", view);
    try
    {
      frame.setScreenBounds(0, 0, w, h);
      frame.open();
      for (int i = 0; i < 100 && !frame.isShowing(); ++i) Thread.sleep(100);
      Robot robot = new Robot();
      robot.waitForIdle();
      Thread.sleep(1500);
      robot.waitForIdle();
      Point p = view.translateToScreen(new Point(0, 0));
      BufferedImage img = robot.createScreenCapture(new Rectangle((int)p.x, (int)p.y, (int)view.getWidth(), (int)view.getHeight()));
      if (file != null) ImageIO.write(img, "png", new File(file));
    }
    finally
    {
      frame.close();
    }
  }

  static void tables(BWidget w, StringBuilder out)
  {
    if (w instanceof BTable)
    {
      TableModel m = ((BTable)w).getModel();
      for (int col = 0; col < m.getColumnCount(); ++col) out.append(col == 0 ? "" : " | ").append(m.getColumnName(col));
      out.append('\n');
      for (int row = 0; row < m.getRowCount(); ++row)
      {
        for (int col = 0; col < m.getColumnCount(); ++col) out.append(col == 0 ? "" : " | ").append(m.getValueAt(row, col));
        out.append('\n');
      }
    }
    BWidget[] kids = w.getChildWidgets();
    for (int i = 0; i < kids.length; ++i) tables(kids[i], out);
  }
}
