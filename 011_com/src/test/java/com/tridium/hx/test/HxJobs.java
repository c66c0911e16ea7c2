package com.tridium.hx.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BString;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.security.BPassword;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;
import javax.baja.web.BWebService;
import javax.baja.web.WebOp;

import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

/**
 * The jobs of the hx part, run beneath the hx module's class loader (ModuleTestHome.run): a
 * component tree made here, an hx view of one of its components asked for with a GET as the web
 * service hands it on (the view's service(WebOp)), and a form posted back to a field editor.
 */
public class HxJobs
{
  static BStation station;
  static BWebService web;
  static int port;

  /**
   * A station made here, started as a station starts its services: a user service (admin's
   * password "boiler-42"), a web service on 127.0.0.1 and a port the system picks, and the tree
   * plant / boiler (a label with markup in it, a setpoint, an enable flag), plant / pumps / p1, p2.
   */
  public static synchronized BStation tree() throws Exception
  {
    if (station != null) return station;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
    System.setProperty("web.bindAddress", "127.0.0.1");
    File stationHome = new File(ModuleTestHome.boot(), "stations/plant");
    stationHome.mkdirs();
    Nre.stationHome = stationHome;

    BStation st = new BStation();
    st.setStationName("plant");
    BComponent services = new BComponent();
    BUserService users = new BUserService();
    users.getAdmin().setPassword(BPassword.make("boiler-42"));
    web = new BWebService();
    web.setHttpPort(port);
    services.add("UserService", users);
    services.add("WebService", web);
    st.add("Services", services);

    BFolder plant = new BFolder();
    BComponent boiler = new BComponent();
    boiler.add("label", BString.make("Boiler <2> & \"north\""));
    boiler.add("setpoint", BDouble.make(71.5));
    boiler.add("enabled", BBoolean.TRUE);
    plant.add("boiler", boiler);
    BFolder pumps = new BFolder();
    pumps.add("p1", new BFolder());
    pumps.add("p2", new BFolder());
    plant.add("pumps", pumps);
    st.add("plant", plant);

    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    BLocalHost.INSTANCE.addNavChild(space);
    Station.space = space;
    space.setRootComponent(st);
    Station.station = st;
    st.start();
    Nre.serviceManager.startAllServices();
    Station.stationStarted = true;
    web.stationStarted();
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end)
    {
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) { break; }
      catch (java.io.IOException e) { Thread.sleep(50); }
    }
    station = st;
    return st;
  }

  /** A web op of the ord, as the web service makes it for a request. */
  public static WebOp webOp(String ord, String method, Map<String, String> form, Servlets.Answer answer) throws Exception
  {
    tree();
    OrdTarget target = BOrd.make(ord).resolve();
    return new WebOp(target, new BWebService(), Servlets.request(method, "/ord", ord, form),
      Servlets.response(answer));
  }

  /**
   * GET of a view on a target, handed to the view as the web service hands it (service); the
   * answer as "status contentType\nbody".
   */
  public static String get(String viewType, String ord) throws Exception
  {
    Servlets.Answer a = new Servlets.Answer();
    BHxView view = (BHxView)Sys.getType(viewType).getInstance();
    view.service(webOp(ord, "GET", null, a));
    return a.status + " " + a.contentType + "\n" + a.body();
  }

  /** The slot sheet page of the boiler. */
  public static String slotSheetPage() throws Exception
  {
    return get("hx:HxSlotSheet", "station:|slot:/plant/boiler");
  }

  /** The nav container view of the plant folder: one row with a link for each child. */
  public static String navContainerPage() throws Exception
  {
    return get("hx:HxNavContainerView", "station:|slot:/plant");
  }

  /**
   * The field editors of the boiler's label and enable flag written into one form (ops named
   * after the properties), then a form with new values posted to them: what each writes, and
   * what each saves (the flag's posted "no" is not "true", so it saves false).
   */
  public static String fieldEditorRoundTrip() throws Exception
  {
    Servlets.Answer a = new Servlets.Answer();
    HxOp op = new HxOp(webOp("station:|slot:/plant/boiler", "GET", null, a));
    BComponent boiler = (BComponent)op.get();
    StringBuffer r = new StringBuffer();
    for (String name : new String[] { "label", "enabled" })
    {
      HxOp fop = op.make(name, new OrdTarget(op, boiler.get(name)));
      BHxFieldEditor fe = BHxFieldEditor.makeFor(boiler.get(name), op);
      fe.write(fop);
      r.append(fe.getType()).append(' ');
    }
    op.getHtmlWriter().flush();
    r.append('\n').append(a.body()).append('\n');

    Map<String, String> form = new LinkedHashMap<String, String>();
    form.put("label.value", "Boiler 3 <east>");
    form.put("enabled.value", "no");
    HxOp post = new HxOp(webOp("station:|slot:/plant/boiler", "POST", form, new Servlets.Answer()));
    for (String name : new String[] { "label", "enabled" })
    {
      HxOp fop = post.make(name, new OrdTarget(post, boiler.get(name)));
      r.append(name).append('=').append(BHxFieldEditor.makeFor(boiler.get(name), post).save(fop)).append(' ');
    }
    return r.toString();
  }

  /**
   * The web service of the station asked over HTTP on 127.0.0.1 for the boiler's slot sheet (its
   * hx view), as a logged in admin: login, then the view's address; "status type | body" lines.
   */
  public static String webServiceJob() throws Exception
  {
    tree();
    String[] login = request("POST", "/login", "username=admin&password=boiler-42", null);
    String session = login[3];
    String[] view = request("GET", "/ord?station:%7Cslot:/plant/boiler%7Cview:hx:HxSlotSheet", null, session);
    String[] missing = request("GET", "/ord?station:%7Cslot:/plant/nothere%7Cview:hx:HxSlotSheet", null, session);
    return "login: " + login[0] + " " + login[1] + "\nview: " + view[0] + " " + view[1] + " | " + view[2]
      + "\nmissing: " + missing[0] + " " + missing[1] + " | " + missing[2];
  }

  /** status, content type, body, and the session cookie the answer sets (or null). */
  public static String[] request(String method, String path, String form, String cookie) throws Exception
  {
    return request(method, path, form, "application/x-www-form-urlencoded", cookie);
  }

  /** A request whose body (if any) is of the content type given. */
  public static String[] request(String method, String path, String form, String contentType, String cookie) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(5000);
    c.setReadTimeout(10000);
    c.setRequestMethod(method);
    if (cookie != null) c.setRequestProperty("Cookie", cookie);
    if (form != null)
    {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes("UTF-8")); }
    }
    int status = c.getResponseCode();
    String session = null;
    for (int i=0; c.getHeaderFieldKey(i) != null || i == 0; ++i)
      if ("set-cookie".equalsIgnoreCase(c.getHeaderFieldKey(i)) && c.getHeaderField(i).startsWith("niagara_session="))
        session = c.getHeaderField(i).split(";")[0];
    InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    if (in != null) { byte[] b = new byte[8192]; for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n); in.close(); }
    c.disconnect();
    return new String[] { String.valueOf(status), c.getContentType(), buf.toString("UTF-8").replace("\r", "").replace("\n", "\\n"), session };
  }
}
