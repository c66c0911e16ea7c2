package com.tridium.eas.test;

import com.tridium.eas.EasDatabase;
import com.tridium.eas.api.EasClientSession;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.RestorationMethod;
import com.tridium.eas.api.TSDataFloat;
import com.tridium.eas.api.TimeInterval;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.report.AnalyzerReport;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.db.GroupExecSrv;
import com.tridium.eas.util.ConnectionPool;
import com.tridium.eas.util.DBSpecific;
import com.tridium.eas.util.DBSpecificFactory;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlMessage;
import com.tridium.eas.xml.XmlSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.baja.category.BCategoryMask;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

/**
 * The server job, run in the booted runtime: the service's servlet (behind its licence check, see
 * EasStation) answers requests of the client API sent by the client session: the station's
 * histories not yet assigned to data points, the readings of the meter's history restored into
 * quarter hours, and a command of the data points it does not know.
 */
public class ServerJobs
{
  public static String answer()
    throws Exception
  {
    EasStation.mount();
    StringBuffer s = new StringBuffer();
    EasClientSession session = new EasClientSession(new URL(EasStation.base()), "admin", EasStation.PASSWORD, "en");
    // started as a station starts it, the service refused: this home has no licence
    s.append("fatal=").append(EasStation.eas.isFatalFault());
    s.append(" login=").append(session.open()).append(" user=").append(session.getUserName());

    XmlMessage unassigned = new XmlMessage("getUnassignedLogs");
    unassigned.add("request", "eas");
    unassigned.add("command", "getUnassignedLogs");
    XmlMessage reply = session.sendRequest(unassigned);
    s.append(" unassigned=");
    XmlSupport[] logs = reply.getChildObjects();
    java.util.TreeSet names = new java.util.TreeSet();
    for (int i = 0; logs != null && i < logs.length; i++) names.add(reply.getString(logs[i].getName()));
    s.append(names);

    // 1 March 2026, 7:00 to 9:00 GMT, in quarter hours
    BTimeZone gmt = BTimeZone.getTimeZone("GMT");
    TSDataFloat data = session.getDataPointExec().getData("/energy/mainMeter", new EasLocalTime(2026, 2, 1, 7, 0, 0),
      new EasLocalTime(2026, 2, 1, 9, 0, 0), gmt, RestorationMethod.SUM, BUnit.getUnit("kilowatt hour"),
      TimeInterval.INTERVAL_15_MINUTES, false, 0, 0, false, null);
    s.append(" quarters=");
    for (int i = 0; i < data.getSize(); i++) s.append(data.getDouble(i)).append(data.isValid(i) ? "" : "?").append(' ');

    XmlMessage unknown = new XmlMessage("frobnicate");
    unknown.add("request", "eas");
    unknown.add("classname", "DataPoint");
    unknown.add("command", "frobnicate");
    s.append("unknown=").append(post(unknown));
    return s.toString();
  }

  /**
   * A table the client stores (as the client does to open an export in a new window) and then
   * downloads; a rate stored by a user without rights on the service, which the server refuses.
   */
  public static String files()
    throws Exception
  {
    EasStation.mount();
    // as the service's start makes it once past its licence check
    EasStation.eas.getUploadDirectory().mkdirs();
    EasClientSession admin = new EasClientSession(new URL(EasStation.base()), "admin", EasStation.PASSWORD, "en");
    XmlMessage store = new XmlMessage("storeFile");
    store.add("request", "eas");
    store.add("command", "storeFile");
    store.add("mimeType", "text/csv");
    store.add("extension", "csv");
    store.add("data", "site,kWh\nMain,52\n".getBytes("UTF-8"));
    String name = admin.sendRequest(store).getString("fileName");
    HttpURLConnection c = (HttpURLConnection)new URL(EasStation.base() + "download/" + name).openConnection();
    StringBuffer s = new StringBuffer("type=").append(c.getContentType());
    s.append(" body=").append(new String(EasStation.readAll(c.getInputStream()), "UTF-8").replace('\n', ';'));

    BUserService.getService().add("viewer", new BUser());
    EasClientSession viewer = new EasClientSession(new URL(EasStation.base()), "viewer", "viewer-1", "en");
    try
    {
      boolean stored = EasCostClient.storeRate(viewer, new Rate("Flat"));
      s.append(" stored=").append(stored);
    }
    catch (IOException x)
    {
      s.append(" refused=").append(x.getMessage());
    }
    return s.toString();
  }

  /**
   * The cost pages of a user without rights on the service ("reader"): the what-if report "Plan"
   * read and stored under the admin's name, then stored under the reader's own name while the
   * database is down; a bill reconciliation stored by the reader and by an operator (operator
   * write on the service's category), who stores it to add notes.
   */
  public static String costOwnership()
    throws Exception
  {
    EasStation.mount();
    BUserService users = BUserService.getService();
    if (users.getUser("reader") == null) users.add("reader", new BUser());
    if (users.getUser("operator") == null)
    {
      EasStation.eas.setCategoryMask(BCategoryMask.make(new int[] { 1 }), null);
      BUser operator = new BUser();
      operator.setPermissions(BPermissionsMap.make(new BPermissions[] { BPermissions.none, BPermissions.make("rw") }));
      users.add("operator", operator);
    }
    EasClientSession reader = new EasClientSession(new URL(EasStation.base()), "reader", "reader-1", "en");
    EasClientSession operator = new EasClientSession(new URL(EasStation.base()), "operator", "operator-1", "en");
    StringBuffer s = new StringBuffer();
    s.append("readAdmins=").append(tried(() -> EasCostClient.retrieveAnalyzerReport(reader, "admin", "Plan")));
    s.append(" storeAsAdmin=").append(tried(() -> EasCostClient.storeAnalyzerReport(reader, new AnalyzerReport("Plan"), "admin")));
    s.append(" storeOwn=").append(tried(() -> EasCostClient.storeAnalyzerReport(reader, new AnalyzerReport("Plan"), "reader")));
    ReconciliationReport bill = new ReconciliationReport("meter1_Jun2026");
    s.append(" reconciliation=").append(tried(() -> EasCostClient.storeReconciliationReport(reader, 1, "Jun2026", bill)));
    s.append(" operatorNotes=").append(tried(() -> EasCostClient.storeReconciliationReport(operator, 1, "Jun2026", bill)));
    return s.toString();
  }

  /**
   * The links of group 7 to its child 8, made and dropped by a user without rights on the service
   * ("reader") and then made by the admin, on a database that takes every statement: each call's
   * status and the statements that reach the database.
   */
  public static String groupLinks()
    throws Exception
  {
    EasStation.mount();
    BUserService users = BUserService.getService();
    if (users.getUser("reader") == null) users.add("reader", new BUser());
    java.util.List<String> sql = new java.util.ArrayList<>();
    EasDatabase db = new EasDatabase(EasStation.eas)
    {
      public Connection getConnection() { return (Connection)taking(Connection.class, sql); }
      public void freeConnection(Connection c) { }
      public DBSpecific getDBSpecific() { return DBSpecificFactory.getDBSpecific("sqlserver"); }
    };
    GroupExecSrv groups = new GroupExecSrv(null, db);
    return "reader=" + groups.addChild(7, 8, 0, "reader") + " " + groups.remChild(7, 8, "reader") + " "
      + groups.remChildren(7, "reader") + " admin=" + groups.addChild(7, 8, 0, "admin") + " statements=" + sql;
  }

  /**
   * A rename of group 7 sent to the servlet while the database is down: the group executor fails,
   * and the reply the client API receives.
   */
  public static String groupUpdate()
    throws Exception
  {
    EasStation.mount();
    XmlMessage update = new XmlMessage("update");
    update.add("request", "eas");
    update.add("classname", "Group");
    update.add("command", "update");
    update.add("id", 7);
    update.add("name", "Plant");
    update.add("user", "admin");
    return post(update);
  }

  /**
   * 15 March 2024 14:05:09 UTC written by each database's date2db and read back by its char2date
   * from the text written, in a zone of +5:30: the shift of the date read.
   */
  public static String dates()
  {
    java.util.TimeZone was = java.util.TimeZone.getDefault();
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
    try
    {
      java.util.Date d = new java.util.Date(1710511509000L);
      StringBuffer s = new StringBuffer();
      for (String url : new String[] { "sqlserver", "oracle", "cloudscape" })
      {
        DBSpecific db = DBSpecificFactory.getDBSpecific(url);
        String[] sql = db.date2db(d).split("'");
        s.append(url).append('=').append(db.char2date(sql[1]).getTime() - d.getTime()).append(' ');
      }
      return s.toString().trim();
    }
    finally
    {
      java.util.TimeZone.setDefault(was);
    }
  }

  /** A JDBC object that takes each call: an update counts one row, a query finds none. */
  static Object taking(Class type, java.util.List<String> sql)
  {
    return Proxy.newProxyInstance(ServerJobs.class.getClassLoader(), new Class[] { type }, (p, m, a) ->
    {
      if (m.getName().equals("executeUpdate")) sql.add(((String)a[0]).replaceAll(".*(insert|delete).*", "$1"));
      Class r = m.getReturnType();
      if (r == Statement.class || r == PreparedStatement.class || r == ResultSet.class) return taking(r, sql);
      return r == int.class ? (Object)1 : r == boolean.class ? (Object)false : null;
    });
  }

  /**
   * The service's pool of one connection to a database server that does not answer (nothing
   * listens at the loopback port): each of two requests for a connection is refused, or "blocked".
   */
  public static String pool()
    throws Exception
  {
    JtdsDataSource ds = new JtdsDataSource();
    ds.setServerName(InetAddress.getLoopbackAddress().getHostAddress());
    ds.setPortNumber(EasStation.freePort());
    ds.setUser("sa");
    ConnectionPool pool = new ConnectionPool(ds, 1);
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < 2; i++)
    {
      String[] got = { "blocked" };
      Thread t = new Thread(() -> got[0] = tried(() -> pool.get() != null));
      t.setDaemon(true);
      t.start();
      t.join(20000);
      s.append(i == 0 ? "" : " ").append(got[0].startsWith("Network error") ? "refused" : got[0]);
    }
    return s.toString();
  }

  /** What a call returns, or the HTTP code (else the message) it fails with. */
  static String tried(java.util.concurrent.Callable c)
  {
    try { return String.valueOf(c.call()); }
    catch (Exception x)
    {
      String m = String.valueOf(x.getMessage());
      return m.startsWith("Server returned HTTP response code: ") ? m.substring(36, 39) : m;
    }
  }

  /** The XML the servlet answers a message with, as text. */
  static String post(XmlMessage m)
    throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL(EasStation.base() + "dx").openConnection();
    c.setDoOutput(true);
    c.setRequestMethod("POST");
    try (OutputStream out = c.getOutputStream()) { new XmlEncoder(out).encodeDocument(m); }
    String body = new String(EasStation.readAll(c.getInputStream()), "UTF-8");
    return c.getResponseCode() + " " + body.replaceAll("\\s+", " ").trim();
  }
}
