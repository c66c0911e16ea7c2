package com.tridium.obix.test;

import java.util.concurrent.Callable;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.job.BJobState;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.security.BPassword;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Subscriber;

import com.tridium.obix.driver.alarm.BObixAlarmImport;
import com.tridium.obix.driver.history.BObixHistoryDiscoveryJob;
import com.tridium.obix.driver.history.BObixHistoryDiscoveryResult;
import com.tridium.obix.driver.history.BObixHistoryImport;
import com.tridium.obix.driver.point.BObixPointDeviceExt;
import com.tridium.obix.driver.point.BObixPointDiscoveryJob;
import com.tridium.obix.driver.point.BObixPointDiscoveryResult;
import com.tridium.obix.driver.point.BObixProxyExt;

import obix.Obj;
import obix.Uri;

/**
 * The client side of the oBIX tests, run in a runtime of its own (ModuleTestHome.isolated): a
 * station with job, history and alarm services and an oBIX network holding one client, "plant",
 * whose lobby is the setting obix.test.lobby. Each job answers plain text of what came back.
 */
public class ObixClientJobs
{
  static BStation station;
  static BObixNetwork network;
  static BObixClient client;
  static BHistoryService histories;
  static BAlarmService alarms;
  static final Subscriber subscriber = new Subscriber() { public void event(javax.baja.sys.BComponentEvent e) {} };

  /** Mounts the client station once, logged in as the user with the password. */
  public static String mount(String user, String password)
    throws Exception
  {
    if (station == null)
    {
      network = new BObixNetwork();
      network.getMonitor().setPingEnabled(false);
      client = new BObixClient();
      network.add("plant", client);
      station = ObixStation.make("client", network);
      histories = (BHistoryService)station.get("Services").asComponent().get("HistoryService");
      alarms = (BAlarmService)station.get("Services").asComponent().get("AlarmService");
      ObixStation.start(station, null);
      // the network's licence check refused (no licence here): the jobs begin behind it (this runtime
      // has the core's classes only: its fatal fault is cleared here as TestStation.behindLicence does)
      java.lang.reflect.Field fatal = javax.baja.driver.BDeviceNetwork.class.getDeclaredField("fatalCause");
      fatal.setAccessible(true);
      fatal.set(network, null);
      network.updateStatus();
    }
    client.setLobby(System.getProperty("obix.test.lobby"));
    client.setAuthUser(user);
    if (!client.getAuthPass().getValue().equals(password)) client.setAuthPass(BPassword.make(password));
    return client.getLobby();
  }

  /** Pings the client (as its network's monitor does): its state, status and health, and the names of the lobby's objects. */
  public static String ping()
    throws Exception
  {
    client.doPing();
    StringBuilder s = new StringBuilder();
    s.append("state=").append(client.getState()).append(" status=").append(client.getStatus())
     .append(" down=").append(client.getHealth().isDown()).append(" cause=").append(client.getHealth().getLastFailCause()).append('\n');
    if (!client.getHealth().isDown())
    {
      Obj lobby = client.obixRead(new Uri(client.getLobby()));
      s.append("lobby is=").append(lobby.getIs());
      Obj[] kids = lobby.list();
      for (int i = 0; i < kids.length; ++i) s.append(' ').append(kids[i].getName());
      s.append('\n');
    }
    return s.toString();
  }

  /**
   * Discovers the points of the folder at the href as the point manager does (a discovery job
   * read, each child fetched), adds a proxy point for each of the names (numeric or boolean as
   * its value) and subscribes them; answers each discovered child and each proxy's value once
   * it came in.
   */
  public static String addProxyPoints(String folderHref, String numeric, String bool)
    throws Exception
  {
    BObixPointDeviceExt ext = client.getPoints();
    BObixPointDiscoveryJob job = new BObixPointDiscoveryJob(ext, BString.make(folderHref));
    job.submit(null);
    await(() -> job.getJobState().isComplete());
    if (job.getJobState() != BJobState.success) return "discovery " + job.getJobState() + ": " + job.log().getItems()[job.log().size() - 1];
    StringBuilder s = new StringBuilder();
    BObixPointDiscoveryResult folder = job.getResult();
    BComponent kids = folder.getKids();
    String[] names = { numeric, bool };
    for (int i = 0; i < names.length; ++i)
    {
      String href = kids.get(names[i]) == null ? null : kids.get(names[i]).toString();
      if (href == null) return s.append("not discovered: ").append(names[i]).toString();
      BObixPointDiscoveryResult r = job.fetch(BString.make(href));
      s.append("discovered ").append(r.getObixName()).append(' ').append(r.getHref()).append(" value=").append(r.getValue())
       .append(" mode=").append(r.getMode()).append(" is=").append(r.getIs()).append('\n');
      BControlPoint p = i == 0 ? (BControlPoint)new BNumericPoint() : new BBooleanPoint();
      BObixProxyExt px = new BObixProxyExt();
      px.setHref(r.getHref());
      px.setDeviceFacets(r.getFacets());
      p.setProxyExt(px);
      p.setFacets(r.getFacets());
      ext.add(names[i], p);
      subscriber.subscribe(p);
    }
    try { await(() -> ext.getPoints().length == 2 && valued(ext.getPoints()[0]) && valued(ext.getPoints()[1])); }
    catch (IllegalStateException e) { s.append("timed out\n"); }
    return s.append(points()).toString();
  }

  /** Each proxy point's value (with its status), its subscription and the watch of the points. */
  public static String points()
  {
    BObixPointDeviceExt ext = client.getPoints();
    StringBuilder s = new StringBuilder();
    BControlPoint[] p = ext.getPoints();
    for (int i = 0; i < p.length; ++i)
    {
      BObixProxyExt px = (BObixProxyExt)p[i].getProxyExt();
      s.append(p[i].getName()).append('=').append(p[i].getOutStatusValue().getValueValue())
       .append(" status=").append(px.getStatus()).append(" sub=").append(px.getSubscription())
       .append(" fault=").append(px.getFaultCause()).append(" facets=").append(px.getDeviceFacets()).append('\n');
    }
    s.append("watch=").append(ext.getWatchUri()).append('\n');
    return s.toString();
  }

  /** Waits until the value of the proxy point of the name reads as the text; answers the points. */
  public static String awaitValue(String name, double value)
    throws Exception
  {
    BControlPoint p = (BControlPoint)client.getPoints().get(name);
    try { await(() -> ((BStatusNumeric)p.getOutStatusValue()).getValue() == value); }
    catch (IllegalStateException e) { return "timed out: " + points(); }
    return points();
  }

  static boolean valued(BControlPoint p)
  {
    // the watch marks a point subscribed before it hands it the value read; a new point's out is ok
    // from the start, at its type's default (the plant's points read 21.5 and true)
    return ((BObixProxyExt)p.getProxyExt()).getSubscription().isSubscribed() && !p.getOutStatusValue().getStatus().isNull()
      && !p.getOutStatusValue().equivalent(p.getOutStatusValue().getType().getInstance());
  }

  /**
   * Imports the server's history at the href into this station's history database, as the history
   * manager adds it: a discovery job reads the history, an import of its query is executed;
   * answers its state and the records imported.
   */
  public static String importHistory(String historyHref)
    throws Exception
  {
    BObixHistoryDiscoveryJob job = new BObixHistoryDiscoveryJob(client.getHistories(), BString.make(historyHref));
    job.submit(null);
    await(() -> job.getJobState().isComplete());
    if (job.getJobState() != BJobState.success) return "discovery " + job.getJobState() + ": " + job.log().getItems()[job.log().size() - 1].getMessage() + " " + job.log().getItems()[job.log().size() - 1].getDetails();
    BObixHistoryDiscoveryResult r = job.getResult();
    BObixHistoryImport imp = new BObixHistoryImport();
    imp.setHref(r.getQuery());
    imp.setHistoryId(BHistoryId.make("plant", "supplyTemp"));
    client.getHistories().add("supplyTemp", imp);
    imp.execute();
    // the import marks its last success (or failure) first, then its fault cause and its state idle
    await(() -> (!imp.getLastSuccess().isNull() || !imp.getLastFailure().isNull()) && imp.getState() == javax.baja.driver.util.BDescriptorState.idle);
    StringBuilder s = new StringBuilder();
    s.append("query=").append(r.getQuery()).append(" count=").append(r.getCount()).append(" state=").append(imp.getState())
     .append(" fault=").append(imp.getFaultCause()).append('\n');
    BHistoryId id = BHistoryId.make("plant", "supplyTemp");
    if (!histories.getDatabase().exists(id)) return s.append("no history ").append(id).toString();
    BIHistory h = histories.getDatabase().getHistory(id);
    for (Cursor c = h.timeQuery(null, null).cursor(); c.next();)
    {
      BComplex rec = (BComplex)c.get();
      s.append(rec.get("timestamp")).append(' ').append(rec.get("value")).append(' ').append(rec.get("status")).append('\n');
    }
    return s.toString();
  }

  /**
   * Imports the alarms of the server's alarm feed at the href into this station's alarm service,
   * as the alarm manager adds an import; answers the import's subscription once it came.
   */
  public static String importAlarms(String feedHref)
    throws Exception
  {
    BObixAlarmImport imp = new BObixAlarmImport();
    imp.setHref(feedHref);
    client.getAlarms().add("plantAlarms", imp);
    try { await(() -> imp.getSubscription().isSubscribed() || imp.getStatus().isFault()); }
    catch (IllegalStateException e) { return "timed out: " + imp.getSubscription() + " " + imp.getStatus(); }
    return "subscription=" + imp.getSubscription() + " status=" + imp.getStatus() + " fault=" + imp.getFaultCause()
      + " watch=" + client.getAlarms().getWatchUri();
  }

  /** Waits for an alarm whose text holds the text in this station's alarm database; answers its alarms. */
  public static String awaitAlarm(String text)
    throws Exception
  {
    try { await(() -> alarmsText().contains(text)); }
    catch (IllegalStateException e) { return "timed out: " + alarmsText(); }
    return alarmsText();
  }

  static String alarmsText()
    throws Exception
  {
    StringBuilder s = new StringBuilder();
    for (Cursor c = alarms.getAlarmDb().scan(); c.next();)
    {
      BAlarmRecord r = (BAlarmRecord)c.get();
      s.append(r.getSourceState()).append(' ').append(r.getAlarmClass()).append(" msgText=").append(r.getAlarmData().gets("msgText", ""))
       .append(" source=").append(r.getAlarmData().gets("sourceName", "")).append(" ack=").append(r.getAckState()).append('\n');
    }
    return s.toString();
  }

  static void await(Callable<Boolean> c)
    throws Exception
  {
    for (int i = 0; i < 1500; ++i) { if (c.call()) return; Thread.sleep(20); }
    throw new IllegalStateException("timed out");
  }
}
