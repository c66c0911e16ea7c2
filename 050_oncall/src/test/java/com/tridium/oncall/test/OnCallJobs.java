package com.tridium.oncall.test;

import static org.junit.Assert.*;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmPriorities;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BLimitEnable;
import javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm;
import javax.baja.control.BNumericPoint;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;

import com.tridium.oncall.BOnCallContact;
import com.tridium.oncall.BOnCallList;
import com.tridium.oncall.BOnCallRecipient;
import com.tridium.oncall.BOnCallSchedule;
import com.tridium.oncall.BOnCallService;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

/**
 * The job of the on-call part, run in the runtime that ModuleTestHome boots: a station tree
 * mounted by the test (no station starts here) with an alarm service, a user service and an
 * on-call service, started in the order a station starts them (services, then the tree).
 */
public final class OnCallJobs
{
  static BStation station;
  static BAlarmService alarms;
  static BAlarmClass hvac;
  static BUserService users;
  static BOnCallService service;
  static BOnCallRecipient onCall;

  /**
   * Mounts a station: an alarm service with the class "hvac" and the on-call recipient "onCall"
   * linked to it, a user service with the given users, an on-call service with a call list per
   * name in lists (ordinals 1, 2, ... in that order), and a user inbox (onCallTest:TestUserInbox)
   * named "&lt;user&gt;Inbox" in the station for each user. Nothing is started.
   */
  static void mount(String[] userNames, String[] lists) throws Exception
  {
    if (station != null) stop();
    station = new BStation();
    station.setStationName("onCallTest");
    BComponent services = new BComponent();
    alarms = new BAlarmService();
    hvac = new BAlarmClass();
    hvac.setPriority(BAlarmPriorities.make(20, 40, 200, 100));
    alarms.add("hvac", hvac);
    onCall = new BOnCallRecipient();
    alarms.add("onCall", onCall);
    services.add("AlarmService", alarms);
    users = new BUserService();
    for (int i = 0; i < userNames.length; ++i)
    {
      users.add(userNames[i], new BUser());
      station.add(userNames[i] + "Inbox", (BComponent)Sys.getType("onCallTest:TestUserInbox").getInstance());
    }
    services.add("UserService", users);
    service = new BOnCallService();
    for (int i = 0; i < lists.length; ++i)
    {
      BOnCallList list = new BOnCallList();
      list.setOrdinal(i + 1);
      service.add(lists[i], list);
    }
    service.setOnCallListOrdinalCount(lists.length);
    services.add("OnCallService", service);
    station.add("Services", services);
    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    BLocalHost.INSTANCE.addNavChild(space);
    Station.space = space;
    Station.station = station;
    space.setRootComponent(station);
    onCall.linkTo(hvac, BAlarmClass.alarm, BAlarmRecipient.routeAlarm);
  }

  /**
   * Starts the services, then the tree, as a station does (and stops them the other way round);
   * the alarm database (a file under the home) starts empty.
   */
  static void start() throws Exception
  {
    Nre.serviceManager.startAllServices();
    alarms.getAlarmDb().clearAllRecords(null);
    station.start();
  }

  static void stop() throws Exception
  {
    station.stop();
    Nre.serviceManager.stopAllServices();
    Nre.serviceManager.clearAllServices();
    BLocalHost.INSTANCE.removeNavChild(Station.space);
    Station.station = null;
    station = null;
  }

  /** A contact of the list for the user, delivering to the user's inbox. */
  static BOnCallContact contact(String list, String user, int priority)
  {
    BOnCallContact c = new BOnCallContact(priority);
    c.setUser(BOrd.make("station:|slot:/Services/UserService/" + user));
    c.setUserAlarmRecipient(BOrd.make("station:|slot:/" + user + "Inbox"));
    service.get(list).asComponent().add(null, c);
    return c;
  }

  static BOnCallList list(String name)
  {
    return (BOnCallList)service.get(name);
  }

  static BStatusEnum ordinal(int ordinal)
  {
    return new BStatusEnum(BDynamicEnum.make(ordinal));
  }

  /** A numeric point with a high limit alarm (80) in class hvac. */
  static BNumericPoint addPoint(String name) throws Exception
  {
    BNumericPoint p = new BNumericPoint();
    BAlarmSourceExt ext = new BAlarmSourceExt();
    BOutOfRangeAlgorithm alg = new BOutOfRangeAlgorithm();
    BLimitEnable le = new BLimitEnable();
    le.setHighLimitEnable(true);
    alg.setLimitEnable(le);
    alg.setHighLimit(80);
    alg.setLowLimit(10);
    ext.setOffnormalAlgorithm(alg);
    ext.setAlarmClass("hvac");
    ext.setAlarmEnable(BAlarmTransitionBits.make(BAlarmTransitionBits.TO_OFFNORMAL | BAlarmTransitionBits.TO_NORMAL));
    ext.setSourceName(BFormat.make(name));
    p.add("alarm", ext);
    station.add(name, p);
    return p;
  }

  /**
   * Waits until the on-call worker has done the work queued so far (twice, for the work that
   * work queues), so that the call lists are settled.
   */
  static void settle() throws Exception
  {
    for (int i = 0; i < 2; ++i)
    {
      java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
      service.getWorker().post(done::countDown);
      assertTrue("the on-call worker idle", done.await(20, java.util.concurrent.TimeUnit.SECONDS));
    }
  }

  /**
   * Drives the point above its high limit (once the on-call work queued so far is done) and
   * returns the alarm it raised.
   */
  static BAlarmRecord raise(BNumericPoint p) throws Exception
  {
    settle();
    final BOrd source = ((BComponent)p.get("alarm")).getNavOrd();
    final BAlarmRecord[] found = new BAlarmRecord[1];
    p.setOut(new BStatusNumeric(95));
    p.execute();
    await("the alarm of " + p.getName() + " stored", () -> (found[0] = openAlarmOf(source)) != null);
    return found[0];
  }

  static BAlarmRecord openAlarmOf(BOrd source) throws Exception
  {
    javax.baja.sys.Cursor c = alarms.getAlarmDb().getOpenAlarms();
    while (c.next())
    {
      BAlarmRecord r = (BAlarmRecord)c.get();
      if (r.getSource().get(0).equals(source)) return (BAlarmRecord)r.newCopy();
    }
    return null;
  }

  /** What the user's inbox received: lines "user uuid". */
  static String inbox(String user)
  {
    return ((BString)station.get(user + "Inbox").asComponent().get("received")).getString();
  }

  static String data(BAlarmRecord r, String key) throws Exception
  {
    return alarms.getAlarmDb().getRecord(r.getUuid()).getAlarmData().gets(key, "");
  }

  /** Waits until the condition holds (on-call work runs on the service's worker thread). */
  interface Cond { boolean ok() throws Exception; }
  static void await(String what, Cond c) throws Exception
  {
    for (int i = 0; i < 3000; ++i) { if (c.ok()) return; Thread.sleep(10); }
    fail("timed out waiting for " + what);
  }

////////////////////////////////////////////////////////////////
// Job
////////////////////////////////////////////////////////////////

  /**
   * Two shifts: the call list "dayShift" (alice) from an hour ago until a few seconds from now,
   * "nightShift" (bob) the rest of the time (the schedule's default output). An alarm raised in
   * the day shift reaches alice only; once the schedule passes into the night shift, an alarm
   * reaches bob only. Returns a report.
   */
  public static String routesToTheShiftOnCall() throws Exception
  {
    StringBuffer r = new StringBuffer();
    BAbsTime now = Clock.time();
    // the shift change must fall on the same day
    if (now.getTimeOfDayMillis() > BRelTime.makeHours(24).getMillis() - 60000L)
    {
      Thread.sleep(BRelTime.makeHours(24).getMillis() - now.getTimeOfDayMillis() + 1000L);
      now = Clock.time();
    }
    BAbsTime change = BAbsTime.make((now.getMillis() / 1000L + 15L) * 1000L, now.getTimeZone());
    BAbsTime from = now.getHour() == 0 ? BAbsTime.make(now.getMillis() - now.getTimeOfDayMillis(), now.getTimeZone()) : now.subtract(BRelTime.makeHours(1));

    mount(new String[] { "alice", "bob" }, new String[] { "dayShift", "nightShift" });
    contact("dayShift", "alice", 1);
    contact("nightShift", "bob", 1);
    BOnCallSchedule s = onCall.getOnCallListSchedule();
    s.setDefaultOutput(ordinal(2));
    assertTrue(s.getWeek().get(now.getWeekday()).add(BTime.make(from), BTime.make(change), ordinal(1)));
    r.append("day shift ").append(BTime.make(from).encodeToString()).append(" - ").append(BTime.make(change).encodeToString()).append(", night shift the rest\n");
    start();

    await("the day shift on call", () -> list("dayShift").getActive() && onCall.getOnCallList().equals("dayShift"));
    assertFalse(list("nightShift").getActive());
    BAlarmRecord a1 = raise(addPoint("zoneTemp"));
    assertTrue("raised within the day shift", a1.getTimestamp().isBefore(change));
    final String id1 = a1.getUuid().toString();
    await("alice's copy of the day alarm", () -> inbox("alice").contains(id1));
    r.append("day alarm   ").append(a1.getTimestamp().encodeToString()).append(" -> ").append(inbox("alice").trim()).append('\n');
    assertEquals("alice " + id1 + "\n", inbox("alice"));
    assertEquals("", inbox("bob"));
    assertEquals("dayShift", data(a1, "OnCallList"));
    assertEquals("alice", data(a1, "OnCallUser"));
    assertEquals("alice_aliceInbox", data(a1, "OnCallContact"));
    assertEquals("onCall", data(a1, "OnCallRecipient"));
    alarms.ackAlarm((BAlarmRecord)alarms.getAlarmDb().getRecord(a1.getUuid()).newCopy());
    await("the ack stored", () -> alarms.getAlarmDb().getRecord(a1.getUuid()).isAcknowledged());

    await("the night shift on call", () -> list("nightShift").getActive() && !list("dayShift").getActive());
    assertEquals("nightShift", onCall.getOnCallList());
    BAlarmRecord a2 = raise(addPoint("ductTemp"));
    assertFalse("raised within the night shift", a2.getTimestamp().isBefore(change));
    final String id2 = a2.getUuid().toString();
    await("bob's copy of the night alarm", () -> inbox("bob").contains(id2));
    r.append("night alarm ").append(a2.getTimestamp().encodeToString()).append(" -> ").append(inbox("bob").trim()).append('\n');
    assertEquals("bob " + id2 + "\n", inbox("bob"));
    assertEquals("alice got the day alarm only", "alice " + id1 + "\n", inbox("alice"));
    assertEquals("nightShift", data(a2, "OnCallList"));
    assertEquals("bob", data(a2, "OnCallUser"));
    assertEquals("the acknowledged day alarm stays with alice", "alice", data(a1, "OnCallUser"));
    stop();
    return r.toString();
  }
}
