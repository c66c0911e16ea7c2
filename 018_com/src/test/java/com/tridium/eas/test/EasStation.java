package com.tridium.eas.test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tridium.eas.BEasService;
import com.tridium.eas.EasDatabase;
import com.tridium.eas.EasServerDxSession;
import com.tridium.eas.web.EasServlet;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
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
import javax.baja.web.WebOp;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The station of the energy analytics tests, mounted in the runtime of the test as a station
 * mounts itself: users (admin), histories (a meter's hourly kWh and an outside air temperature of
 * 1 March 2026) and the energy analytics service, whose start holds its licence check (this home
 * has no licence). The tests begin behind that check: they do what the service does once it has
 * passed it (its database, server session and servlet) and serve the servlet on 127.0.0.1 at a free
 * port, as the logged-in session of a browser reaches it.
 */
public class EasStation
{
  public static final String PASSWORD = "meter-17";

  public static BStation station;
  public static BEasService eas;
  public static EasServlet servlet;
  public static int port;
  static javax.baja.naming.OrdTarget target;

  public static synchronized int mount()
    throws Exception
  {
    if (servlet != null) return port;
    // the shell's widget application starts with the toolkit, as long as no station runs yet
    javax.baja.ui.BWidget.getApplication();
    File stationHome = new File(Sys.getBajaHome(), "stations/energy");
    stationHome.mkdirs();
    Nre.stationHome = stationHome;
    station = new BStation();
    station.setStationName("energy");
    BComponent services = new BComponent();
    services.add("PlatformService", new BSystemPlatformService());
    BUserService users = new BUserService();
    users.getAdmin().setPassword(BPassword.make(PASSWORD));
    services.add("UserService", users);
    BHistoryService histories = new BHistoryService();
    services.add("HistoryService", histories);
    eas = new BEasService();
    // the database the service opens: nothing listens at this loopback port
    eas.getDatabaseConfiguration().setPort(freePort());
    services.add("EasService", eas);
    station.add("Services", services);

    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    BLocalHost.INSTANCE.addNavChild(space);
    Station.space = space;
    space.setRootComponent(station);
    Station.station = station;
    station.start();
    BComponent[] svcs = Nre.serviceManager.getAllServices();
    for (int i = 0; i < svcs.length; ++i)
      if (svcs[i] != eas) Nre.serviceManager.startService(svcs[i]);
    Station.stationStarted = true;
    BLocalHost.INSTANCE.addNavChild(histories.getDatabase());
    histories(histories);

    // behind the licence check, as the service does once past it
    EasDatabase db = new EasDatabase(eas);
    set("db", db);
    eas.getDatabaseConfiguration().doOpenDatabase();
    EasServerDxSession session = new EasServerDxSession(eas, db);
    set("easServerSession", session);
    servlet = new EasServlet(eas, session);
    set("servlet", servlet);
    servlet.setReady(true);
    servlet.init();

    target = BOrd.make("station:|slot:/Services/EasService").resolve();
    port = freePort();
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/eas", EasStation::serve);
    http.start();
    return port;
  }

  public static String base() { return "http://127.0.0.1:" + port + "/eas/"; }

  private static void set(String field, Object value)
    throws Exception
  {
    Field f = BEasService.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(eas, value);
  }

  static int freePort()
    throws IOException
  {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
  }

  /**
   * The hourly readings of the main meter's register (kWh; 40 an hour from 8:00 to 18:00, 12
   * otherwise) and the outside air temperature, from 1 March 2026 0:00 to 23:00 (GMT).
   */
  static void histories(BHistoryService hs)
    throws Exception
  {
    BAbsTime t0 = BAbsTime.make(2026, BMonth.march, 1, 0, 0, 0, 0, BTimeZone.getTimeZone("GMT"));
    BIHistory meter = history(hs, "mainMeter", BUnit.getUnit("kilowatt hour"));
    BIHistory air = history(hs, "outsideAir", BUnit.getUnit("fahrenheit"));
    double register = 1000;
    for (int h = 0; h < 24; ++h)
    {
      BAbsTime t = t0.add(BRelTime.makeHours(h));
      meter.append(new BNumericTrendRecord().set(t, register, BStatus.ok));
      register += h >= 8 && h < 18 ? 40 : 12;
      air.append(new BNumericTrendRecord().set(t, 30 + h, BStatus.ok));
    }
  }

  private static BIHistory history(BHistoryService hs, String name, BUnit unit)
    throws Exception
  {
    BHistoryId id = BHistoryId.make("energy", name);
    BHistoryConfig config = new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec());
    config.setTimeZone(BTimeZone.getTimeZone("GMT"));
    config.add("valueFacets", BFacets.makeNumeric(unit, 1));
    hs.getDatabase().createHistory(config);
    return hs.getDatabase().getHistory(id);
  }

////////////////////////////////////////////////////////////////
// HTTP
////////////////////////////////////////////////////////////////

  /**
   * An exchange handed to the servlet as a request of the user of its credentials (the admin of
   * the browser's session when there are none) and the response it writes.
   */
  private static void serve(HttpExchange x)
    throws IOException
  {
    byte[] body = readAll(x.getRequestBody());
    String auth = x.getRequestHeaders().getFirst("Authorization");
    String user = auth == null ? "admin"
      : new String(Base64.getDecoder().decode(auth.substring(6)), "UTF-8").split(":")[0];
    String query = x.getRequestURI().getRawQuery();
    HttpServletRequest req = (HttpServletRequest)Proxy.newProxyInstance(EasStation.class.getClassLoader(),
      new Class[] { HttpServletRequest.class }, (p, m, a) ->
    {
      switch (m.getName())
      {
        case "getMethod": return x.getRequestMethod();
        case "getRequestURI": return x.getRequestURI().getRawPath();
        case "getPathInfo": return x.getRequestURI().getPath();
        case "getQueryString": return query;
        case "getServletPath": case "getContextPath": return "";
        case "getRemoteUser": return user;
        case "getHeader": return x.getRequestHeaders().getFirst((String)a[0]);
        case "getHeaders": return Collections.enumeration(x.getRequestHeaders().getOrDefault((String)a[0], Collections.emptyList()));
        case "getLocale": return Locale.ENGLISH;
        case "getContentLength": return body.length;
        case "getInputStream":
          ByteArrayInputStream in = new ByteArrayInputStream(body);
          return new ServletInputStream() { public int read() { return in.read(); } };
        case "getServerName": return "127.0.0.1";
        case "getServerPort": return port;
        case "getScheme": return "http";
        case "hashCode": return System.identityHashCode(p);
        case "equals": return p == a[0];
        default: return null;
      }
    });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
    int[] status = { 200 };
    HttpServletResponse resp = (HttpServletResponse)Proxy.newProxyInstance(EasStation.class.getClassLoader(),
      new Class[] { HttpServletResponse.class }, (p, m, a) ->
    {
      switch (m.getName())
      {
        case "setStatus": status[0] = (Integer)a[0]; return null;
        case "sendError": status[0] = (Integer)a[0]; if (a.length > 1) writer.print(a[1]); return null;
        case "setContentType": x.getResponseHeaders().set("Content-Type", (String)a[0]); return null;
        case "setHeader": x.getResponseHeaders().set((String)a[0], String.valueOf(a[1])); return null;
        case "addHeader": x.getResponseHeaders().add((String)a[0], String.valueOf(a[1])); return null;
        case "getWriter": return writer;
        case "getOutputStream": return new ServletOutputStream() { public void write(int b) { out.write(b); } };
        case "hashCode": return System.identityHashCode(p);
        case "equals": return p == a[0];
        default: return null;
      }
    });
    try
    {
      WebOp op = new WebOp(target, null, req, resp);
      if (x.getRequestMethod().equals("POST")) servlet.doPost(op);
      else servlet.doGet(op);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      status[0] = 500;
    }
    writer.flush();
    byte[] bytes = out.toByteArray();
    x.sendResponseHeaders(status[0], bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) x.getResponseBody().write(bytes);
    x.close();
  }

  static byte[] readAll(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
    return buf.toByteArray();
  }
}
