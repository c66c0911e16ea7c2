package com.tridium.web.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.user.BUserService;
import javax.baja.web.BWebService;

import com.tridium.httpd.ClientTest;
import com.tridium.httpd.FileServlet;
import com.tridium.httpd.Httpd;
import com.tridium.httpd.RequestQueue;
import com.tridium.httpd.ServerTest;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;
import com.tridium.web.BClientEnvServlet;

import static org.junit.Assert.*;
import com.tridium.sys.ModuleTestHome;

/**
 * The jobs of the web part, run beneath the web module's class loader (ModuleTestHome.run): the
 * standalone server on a folder, the socket test mains, and the web service of a station mounted
 * here.  Every server listens on 127.0.0.1 only, on a port the system picks.
 */
public class WebJobs
{
////////////////////////////////////////////////////////////////
// Httpd on a folder
////////////////////////////////////////////////////////////////

  /** Settings of a server on 127.0.0.1 and a port the system picks. */
  static class LoopbackSettings implements Httpd.Settings
  {
    LoopbackSettings(String docRoot) throws Exception
    {
      this.docRoot = docRoot;
      this.socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    }
    public String getDocRoot() { return docRoot; }
    public boolean isHttpEnabled() { return true; }
    public int getHttpPort() { return socket.getLocalPort(); }
    public ServerSocket getHttpServerSocket() { return socket; }
    public boolean isHttpsEnabled() { return false; }
    public int getHttpsPort() { return -1; }
    public ServerSocket getHttpsServerSocket() { throw new UnsupportedOperationException(); }
    public RequestQueue getRequestQueue() { if (queue == null) queue = new RequestQueue(); return queue; }
    final String docRoot;
    final ServerSocket socket;
    RequestQueue queue;
  }

  /** A file server on a temporary folder with two files; the caller stops it. */
  public static Httpd startFileServer(File root) throws Exception
  {
    Files.write(new File(root, "index.html").toPath(), "<html><body><h1>Boiler room</h1></body></html>\n".getBytes("UTF-8"));
    new File(root, "docs").mkdirs();
    Files.write(new File(root, "docs/setpoints.csv").toPath(), "zone,setpoint\nnorth,21.5\n".getBytes("UTF-8"));
    Httpd httpd = new Httpd(new LoopbackSettings(root.getPath()));
    httpd.registerServlet("/", new FileServlet(root.getPath()), null);
    Thread t = new Thread(httpd, "test-httpd");
    t.setDaemon(true);
    t.start();
    long end = System.currentTimeMillis() + 30000;
    while (!httpd.isServing() && System.currentTimeMillis() < end) Thread.sleep(20);
    return httpd;
  }

  public static int port(Httpd httpd) { return httpd.getSettings().getHttpPort(); }

  /** Both files and a missing one from the file server, as "status type body" lines. */
  public static String fileServerJob() throws Exception
  {
    File root = Files.createTempDirectory("docroot").toFile();
    Httpd httpd = startFileServer(root);
    try
    {
      int p = port(httpd);
      return get(p, "/index.html", null).summary() + "\n" + get(p, "/docs/setpoints.csv", null).summary()
        + "\n" + get(p, "/missing.txt", null).summary();
    }
    finally
    {
      httpd.stop();
    }
  }

////////////////////////////////////////////////////////////////
// ClientTest and ServerTest
////////////////////////////////////////////////////////////////

  /**
   * ClientTest's main sends its line to port 6969 of the address it is given (127.0.0.1, where
   * this listens), and ServerTest's service thread prints what it receives; returns that print.
   * Null if port 6969 is taken here.
   */
  public static String clientServerJob() throws Exception
  {
    ServerSocket listener;
    try
    {
      listener = new ServerSocket(6969, 10, InetAddress.getLoopbackAddress());
    }
    catch (java.net.BindException e)
    {
      return null;
    }
    Thread client = new Thread(() -> ClientTest.main(new String[] { "127.0.0.1" }), "ClientTest");
    client.setDaemon(true);
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try
    {
      listener.setSoTimeout(10000);
      client.start();
      Socket conn = listener.accept();
      ServerTest.ServiceThread st = new ServerTest.ServiceThread(conn);
      // what the service thread prints: other threads of the runtime (a server stopping) log there too
      System.setOut(new PrintStream(new java.io.FilterOutputStream(buf) { public void write(int b) { if (Thread.currentThread() == st) buf.write(b); } }, true, "UTF-8"));
      st.start();
      st.join(10000);
    }
    finally
    {
      System.setOut(old);
      listener.close();
    }
    return buf.toString("UTF-8");
  }

////////////////////////////////////////////////////////////////
// Web service
////////////////////////////////////////////////////////////////

  static BStation station;
  static BWebService web;

  /**
   * A station with a user service (admin's password "boiler-42") and a web service on
   * 127.0.0.1, with a client environment servlet "env"; the services are started as a station
   * starts them.  Returns the web service's port.
   */
  public static int mountStation() throws Exception
  {
    if (web != null) return web.getHttpPort();
    int port;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
    System.setProperty("web.bindAddress", "127.0.0.1");
    File stationHome = new File(ModuleTestHome.boot(), "stations/plant");
    stationHome.mkdirs();
    Files.write(new File(stationHome, "notes.txt").toPath(), "boiler 2 serviced\n".getBytes("UTF-8"));
    Nre.stationHome = stationHome;

    station = new BStation();
    station.setStationName("plant");
    BComponent services = new BComponent();
    BUserService users = new BUserService();
    users.getAdmin().setPassword(BPassword.make("boiler-42"));
    web = new BWebService();
    web.setHttpPort(port);
    services.add("UserService", users);
    services.add("WebService", web);
    BClientEnvServlet env = new BClientEnvServlet();
    env.setServletName("env");
    services.add("ClientEnvServlet", env);
    station.add("Services", services);

    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    BLocalHost.INSTANCE.addNavChild(space);
    Station.space = space;
    space.setRootComponent(station);
    Station.station = station;
    station.start();
    Nre.serviceManager.startAllServices();
    Station.stationStarted = true;
    web.stationStarted();

    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end)
    {
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) { break; }
      catch (java.io.IOException e) { Thread.sleep(50); }
    }
    return port;
  }

  public static void stopStation() throws Exception
  {
    if (web == null) return;
    Nre.serviceManager.stopAllServices();
    Nre.serviceManager.clearAllServices();
    station.stop();
    BLocalHost.INSTANCE.removeNavChild(Station.space);
    Station.stationStarted = false;
    web = null;
  }

  /**
   * The web service's answers: robots.txt, a station component for a guest (sent to log in),
   * the login page, a wrong and a right password, the component servlet with the session, and
   * a station file (refused by the licence check: this home has no licence).
   */
  public static String webServiceJob() throws Exception
  {
    int p = mountStation();
    StringBuffer r = new StringBuffer();
    r.append("robots: ").append(get(p, "/robots.txt", null).summary()).append('\n');
    r.append("guest: ").append(get(p, "/ord?station:%7Cslot:/Services", null).summary()).append('\n');
    r.append("login: ").append(get(p, "/login", null).summary()).append('\n');
    Answer bad = post(p, "/login", "username=admin&password=wrong", null);
    r.append("bad: ").append(bad.summary()).append('\n');
    Answer good = post(p, "/login", "username=admin&password=boiler-42", null);
    r.append("good: ").append(good.summary()).append('\n');
    String session = good.cookie("niagara_session");
    r.append("servlet: ").append(get(p, "/env/default", session).summary()).append('\n');
    r.append("file: ").append(get(p, "/file/notes.txt", session).summary()).append('\n');
    return r.toString();
  }

  /**
   * A client that holds a session (from the login page) logs in: whether the answer names another
   * session, and the station component with the new and with the held session.
   */
  public static String loginSessionJob() throws Exception
  {
    int p = mountStation();
    String held = get(p, "/login", null).cookie("niagara_session");
    String fresh = post(p, "/login", "username=admin&password=boiler-42", held).cookie("niagara_session");
    StringBuffer r = new StringBuffer();
    r.append("renewed: ").append(held != null && fresh != null && !fresh.equals(held)).append('\n');
    r.append("new: ").append(get(p, "/ord?station:%7Cslot:/Services", fresh).summary()).append('\n');
    r.append("held: ").append(get(p, "/ord?station:%7Cslot:/Services", held).summary()).append('\n');
    return r.toString();
  }

////////////////////////////////////////////////////////////////
// HTTP client
////////////////////////////////////////////////////////////////

  public static final class Answer
  {
    public int status;
    public String type;
    public String location;
    public java.util.List<String> cookies = new java.util.ArrayList<String>();
    public String body;

    public String cookie(String name)
    {
      for (String c : cookies) if (c.startsWith(name + "=")) return c.substring(0, c.indexOf(';') < 0 ? c.length() : c.indexOf(';'));
      return null;
    }

    public String summary()
    {
      String b = body.length() > 300 ? body.substring(0, 300) : body;
      return status + " " + type + (location != null ? " -> " + location : "") + " | " + b.replace("\r", "").replace("\n", "\\n");
    }
  }

  public static Answer get(int port, String path, String cookie) throws Exception
  {
    return request(port, "GET", path, null, cookie);
  }

  public static Answer post(int port, String path, String form, String cookie) throws Exception
  {
    return request(port, "POST", path, form, cookie);
  }

  static Answer request(int port, String method, String path, String form, String cookie) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(5000);
    c.setReadTimeout(30000);
    c.setRequestMethod(method);
    if (cookie != null) c.setRequestProperty("Cookie", cookie);
    if (form != null)
    {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes("UTF-8")); }
    }
    Answer a = new Answer();
    a.status = c.getResponseCode();
    a.type = c.getContentType();
    a.location = c.getHeaderField("Location");
    for (int i=0; c.getHeaderFieldKey(i) != null || i == 0; ++i)
      if ("set-cookie".equalsIgnoreCase(c.getHeaderFieldKey(i))) a.cookies.add(c.getHeaderField(i));
    InputStream in = a.status >= 400 ? c.getErrorStream() : c.getInputStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    if (in != null) { byte[] b = new byte[8192]; for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n); in.close(); }
    a.body = buf.toString("UTF-8");
    c.disconnect();
    return a;
  }
}
