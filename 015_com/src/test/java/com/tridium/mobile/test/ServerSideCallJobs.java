package com.tridium.mobile.test;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.BAlarmPriorities;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.web.BWebProfileConfig;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.box.BBoxService;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.hx.test.HxJobs;

/**
 * The server-side calls of the mobile part, run beneath its module's class loader on the station
 * of the hx tests (HxJobs.tree) with a box service, a history, alarm classes, a console and a
 * schedule added: each call posted to the box service over HTTP as a logged in admin, the answer
 * read as it comes.
 */
public final class ServerSideCallJobs
{
  static String session;

  /** The station, made once with what the calls work on. */
  static synchronized BStation station() throws Exception
  {
    BStation st = HxJobs.tree();
    if (session != null) return st;
    BComponent services = (BComponent)st.get("Services");
    services.add("BoxService", new BBoxService());
    javax.baja.category.BCategoryService categories = new javax.baja.category.BCategoryService();
    services.add("CategoryService", categories);
    // the history database lives in the platform's folders
    BComponent platform = (BComponent)Sys.getType("platform:SystemPlatformService").getInstance();
    services.add("PlatformService", platform);
    BHistoryService histories = new BHistoryService();
    services.add("HistoryService", histories);
    BAlarmService alarms = new BAlarmService();
    BAlarmClass hvac = new BAlarmClass();
    hvac.setPriority(BAlarmPriorities.make(20, 40, 200, 100));
    alarms.add("hvac", hvac);
    services.add("AlarmService", alarms);
    BConsoleRecipient console = new BConsoleRecipient();
    st.add("console", console);
    console.linkTo(hvac, BAlarmClass.alarm, BConsoleRecipient.routeAlarm);
    st.add("apps", (BComponent)Sys.getType("mobile:NiagaraMobileWebApps").getInstance());
    // started as the station starts the services it holds
    for (BComponent service : new BComponent[] { (BComponent)services.get("BoxService"), categories, platform, histories, alarms })
      com.tridium.sys.Nre.serviceManager.startService(service);
    // as the station's nav does: the local history database is the "history" space of the host
    javax.baja.naming.BLocalHost.INSTANCE.addNavChild(histories.getDatabase());
    // the admin's pages are the mobile profile's
    BWebProfileConfig config = new BWebProfileConfig();
    config.setTypeSpec(javax.baja.util.BTypeSpec.make("mobile:DefaultMobileWebProfile"));
    ((javax.baja.user.BUserService)Sys.getService(javax.baja.user.BUserService.TYPE)).getAdmin().add("web_WebProfileConfig", config);
    session = HxJobs.request("POST", "/login", "username=admin&password=boiler-42", null)[3];
    return st;
  }

  /** One call posted to /box/: "status body". */
  static String call(String handler, String method, String target, BValue arg) throws Exception
  {
    station();
    StringBuffer body = new StringBuffer("{\"handler\":\"").append(handler).append("\",\"method\":\"").append(method).append('"');
    if (target != null) body.append(",\"target\":\"").append(target).append('"');
    if (arg != null) body.append(",\"arg\":").append(BsonEncoderPlugin.marshal(arg));
    String[] a = HxJobs.request("POST", "/box/", body.append('}').toString(), "application/json", session);
    return a[0] + " " + a[2];
  }

  static BAbsTime at(int day, int hour)
  {
    return BAbsTime.make(2026, BMonth.march, day, hour, 0, 0, 0, BTimeZone.UTC);
  }

  /**
   * A history of three records under the station's device: the history nav (the device), the
   * device's histories, the history's range (its own, then one the ord asks for) and display
   * name, the device's histories by its name (a BQL query of the history space: the two of
   * plant, not the one of roof), and
   * once by a name with a quote in it (refused: nothing), then a call of a type that is no
   * handler.
   */
  public static String historyCalls() throws Exception
  {
    station();
    BHistoryService hs = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryId id = BHistoryId.make("plant", "zoneTemp");
    if (hs.getDatabase().getHistory(id) == null)
    {
      hs.getDatabase().createHistory(new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec()));
      BIHistory h = hs.getDatabase().getHistory(id);
      for (int i = 0; i < 3; ++i) h.append(new BNumericTrendRecord().set(at(2, 8).add(BRelTime.makeMinutes(15 * i)), 20.5 + i, BStatus.ok));
      // another history of the device, and one of another device
      hs.getDatabase().createHistory(new BHistoryConfig(BHistoryId.make("plant", "flow"), BNumericTrendRecord.TYPE.getTypeSpec()));
      hs.getDatabase().createHistory(new BHistoryConfig(BHistoryId.make("roof", "windSpeed"), BNumericTrendRecord.TYPE.getTypeSpec()));
    }
    String handler = "mobile:HistoryServerSideHandler";
    StringBuffer r = new StringBuffer();
    r.append("navList: ").append(call(handler, "getHistoryNavList", null, null));
    r.append("\nnavChildren: ").append(call(handler, "getNavChildren", null, BOrd.make("history:/plant")));
    r.append("\nrange: ").append(call(handler, "getHistoryRange", null, BOrd.make("history:/plant/zoneTemp")));
    r.append("\nasked range: ").append(call(handler, "getHistoryRange", null, BOrd.make("history:/plant/zoneTemp?start=2026-03-01T00:00:00.000Z;end=2026-03-03T12:00:00.000Z")));
    r.append("\ndisplayName: ").append(call(handler, "getOrdDisplayName", null, BOrd.make("history:/plant/zoneTemp")));
    r.append("\ndeviceHistories: ").append(call(handler, "getDeviceHistories", null, BString.make("plant")));
    r.append("\nquoted: ").append(call(handler, "getDeviceHistories", null, BString.make("pl'ant")));
    r.append("\nnot a handler: ").append(call("mobile:MobileDesktopView", "getDeviceHistories", null, BString.make("plant")));
    return r.toString();
  }

  /**
   * A weekly schedule of the lobby (08:00-12:00 at 21 on mondays): its snapshot, the summary and
   * the dates in effect of march 2026 asked of a copy, a copy with a saturday event saved back,
   * and a snapshot asked of a component that is no schedule (refused).
   */
  public static String scheduleCalls() throws Exception
  {
    BStation st = station();
    BNumericSchedule s = new BNumericSchedule();
    s.set("defaultOutput", new BStatusNumeric(16));
    s.get(BWeekday.monday).add(BTime.make(8, 0, 0), BTime.make(12, 0, 0), new BStatusNumeric(21));
    if (st.get("lobby") != null) st.remove("lobby");
    st.add("lobby", s);
    String handler = "mobile:ScheduleServerSideCallHandler";
    StringBuffer r = new StringBuffer();
    r.append("snapshot: ").append(call(handler, "getSnapshot", "station:|slot:/lobby", null).length() > 1000 ? "a copy" : "?");
    BVector args = new BVector();
    args.add("schedule", s.newCopy(true));
    args.add("time", at(2, 10));
    r.append("\ndaySummary: ").append(call(handler, "getDaySummary", "station:|slot:/lobby", args));
    r.append("\nhighlightedDates: ").append(call(handler, "getHighlightedDates", "station:|slot:/lobby", args));
    BNumericSchedule edited = (BNumericSchedule)s.newCopy(true);
    edited.get(BWeekday.saturday).add(BTime.make(9, 0, 0), BTime.make(11, 0, 0), new BStatusNumeric(18));
    String saved = call(handler, "save", "station:|slot:/lobby", edited);
    r.append("\nsave: ").append(saved.substring(0, 4)).append("saturday ").append(s.get(BWeekday.saturday).getTimesInOrder().length)
      .append(" event, output at 7 march 10:00 ").append(s.getOutput(at(7, 10))).append(", modified ").append(!s.getLastModified().isNull());
    r.append("\nsnapshot of a folder: ").append(call(handler, "getSnapshot", "station:|slot:/plant", null));
    return r.toString();
  }

  /**
   * Two alarms of the hvac class: a console model made on the console (its rows), notes added
   * to one alarm and the other acknowledged through the model, and a refresh of a model name
   * that the console does not hold.
   */
  public static String alarmCalls() throws Exception
  {
    BStation st = station();
    BAlarmService alarms = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BAlarmRecord[] recs = new BAlarmRecord[2];
    for (int i = 0; i < 2; ++i)
    {
      recs[i] = new BAlarmRecord();
      recs[i].setSource(BOrdList.make(BOrd.make("station:|slot:/plant/pump" + i)));
      recs[i].setAlarmClass("hvac");
      recs[i].setSourceState(BSourceState.offnormal);
      recs[i].setAlarmTransition(BSourceState.offnormal);
      recs[i].setAckRequired(true);
      alarms.routeAlarm(recs[i]);
    }
    // the alarm class records routed alarms on its own thread
    for (int i = 0; i < 600 && alarms.getAlarmDb().getRecord(recs[1].getUuid()) == null; ++i) Thread.sleep(50);
    String handler = "mobile:MobileAlarmServerSideCallHandler";
    StringBuffer r = new StringBuffer();
    String made = call(handler, "createAlarmModel", "station:|slot:/console", null);
    r.append("model: ").append(made);
    String model = made.replaceAll("(?s).*slot:/console/([^\"]+)\".*", "$1");
    BComponent console = (BComponent)st.get("console");
    r.append("\nrows: ").append(((BComponent)console.get(model)).getChildren(com.tridium.alarm.model.BAlarmConsoleRow.class).length);

    BComponent notes = new BComponent();
    notes.add("modelName", BString.make(model));
    notes.add("notes", BString.make("valve checked"));
    BComponent uuids = new BComponent();
    uuids.add("a", recs[0].getUuid());
    notes.add("alarms", uuids);
    r.append("\naddNotes: ").append(call(handler, "addNotes", "station:|slot:/console", notes));
    BComponent ack = new BComponent();
    ack.add("modelName", BString.make(model));
    BComponent ackIds = new BComponent();
    ackIds.add("a", recs[1].getUuid());
    ack.add("alarms", ackIds);
    r.append("\nackAlarms: ").append(call(handler, "ackAlarms", "station:|slot:/console", ack));
    // the model marks the alarm ack pending; the service acknowledges it on its own thread
    for (int i = 0; i < 600 && alarms.getAlarmDb().getRecord(recs[1].getUuid()).isAckPending(); ++i) Thread.sleep(50);
    BAlarmRecord noted = alarms.getAlarmDb().getRecord(recs[0].getUuid()), acked = alarms.getAlarmDb().getRecord(recs[1].getUuid());
    r.append("\nalarm 0 notes: ").append(noted.getAlarmData().gets("notes", "").replaceAll("##[^#]*##\n", "")).append(", ack ").append(noted.getAckState());
    r.append("\nalarm 1 ack ").append(acked.getAckState()).append(" by ").append(acked.getUser());
    r.append("\nrefresh of no model: ").append(call(handler, "refresh", "station:|slot:/console", BString.make("noModel")));
    return r.toString();
  }

  /**
   * The mobile views of the history app, as the admin's mobile profile lists them, the unit
   * database, the apps the desktop shows (none: no app is licensed) and the history app's table
   * view of a history (refused: its app is not licensed).
   */
  public static String componentAndDesktopCalls() throws Exception
  {
    historyCalls();
    StringBuffer r = new StringBuffer();
    r.append("agents: ").append(call("mobile:ComponentServerSideHandler", "getMobileAgentList", "station:|slot:/apps/historyApp", null));
    String units = call("mobile:ComponentServerSideHandler", "getUnits", null, null);
    r.append("\nunits: ").append(units.length()).append(" chars, ").append(units.contains("\\\"s\\\":\\\"°C\\\"") ? "with °C" : units.substring(0, 200));
    r.append("\ndesktop apps: ").append(call("mobile:DesktopServerSideCallHandler", "getAppDisplayInfo", "station:|slot:/apps", null));
    r.append("\napps operational:");
    for (BComponent app : ((BComponent)station().get("apps")).getChildComponents())
      r.append(' ').append(app.getName()).append('=').append(((javax.baja.app.BApp)app).isOperational());
    // as the web service hands the view a GET (over HTTP no view is served without a licence)
    com.tridium.hx.test.Servlets.Answer a = new com.tridium.hx.test.Servlets.Answer();
    try
    {
      ((javax.baja.web.BServletView)Sys.getType("mobile:MobileHistoryAppTableView").getInstance()).service(HxJobs.webOp("history:/plant/zoneTemp", "GET", null, a));
      r.append("\nhistory table view: ").append(a.status).append(' ').append(a.body());
    }
    catch (Exception e)
    {
      r.append("\nhistory table view refused: ").append(e.getMessage());
    }
    return r.toString();
  }

  /**
   * The views the admin's mobile profile lists on the schedule app (the component handler's list),
   * and the first of them, the app's select view, served on the app as the web service hands it a
   * GET. The app started with the station and its licence check refused: the job begins behind that
   * check (the fatal fault cleared as a licensed start leaves it, and left again at the end). First
   * with no composite schedule in the station, then with two.
   */
  public static String scheduleAppSelectView() throws Exception
  {
    BStation st = station();
    javax.baja.sys.BAbstractService app = (javax.baja.sys.BAbstractService)((BComponent)st.get("apps")).get("scheduleApp");
    String cause = app.getFaultCause();
    StringBuffer r = new StringBuffer("refused: ").append(cause).append(", the app's service: ").append(Sys.getService(app.getType()) == app);
    app.configOk();
    try
    {
      r.append("\nagents: ").append(call("mobile:ComponentServerSideHandler", "getMobileAgentList", "station:|slot:/apps/scheduleApp", null));
      String view = app.getAgents(null).filter(javax.baja.agent.AgentFilter.is(javax.baja.web.BServletView.TYPE)).get(0).getAgentType().toString();
      for (int i = 0; ; ++i)
      {
        com.tridium.hx.test.Servlets.Answer a = new com.tridium.hx.test.Servlets.Answer();
        ((javax.baja.web.BServletView)Sys.getType(view).getInstance()).service(HxJobs.webOp("station:|slot:/apps/scheduleApp", "GET", null, a));
        r.append("\n").append(view).append(": ").append(a.status).append('\n').append(a.body());
        if (i > 0) return r.toString();
        st.add("office", new javax.baja.schedule.BCompositeSchedule());
        st.add("hall", new javax.baja.schedule.BCompositeSchedule());
      }
    }
    finally
    {
      app.configFatal(cause);
    }
  }
}
