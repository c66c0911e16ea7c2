package com.tridium.alarmRdb.test;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmPriorities;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.alarmRdb.BRdbAlarmDatabase;
import javax.baja.alarmRdb.BRdbAlarmService;
import javax.baja.driver.BDriverContainer;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

import com.tridium.rdb.postgres.BPostgresDatabase;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

/**
 * The jobs of the RDB alarm part, run in the runtime that ModuleTestHome boots: a station tree
 * mounted by the test with a driver container holding a PostgreSQL database (on 127.0.0.1, the
 * login from the system properties rdb.test.*) and an RDB alarm service that names it.
 */
public final class RdbAlarmJobs
{
  static BStation station;
  static BRdbAlarmService service;
  static BPostgresDatabase pg;

  static void mountStation() throws Exception
  {
    mountStation(System.getProperty("rdb.test.password", "alarmrdb"));
  }

  static void mountStation(String password) throws Exception
  {
    if (service != null) stopStation();
    station = new BStation();
    BComponent services = new BComponent();
    BDriverContainer drivers = new BDriverContainer();
    BRdbmsNetwork net = new BRdbmsNetwork();
    pg = new BPostgresDatabase();
    pg.setHostAddress("127.0.0.1");
    pg.setPort(Integer.getInteger("rdb.test.port", 5432).intValue());
    pg.setDatabaseName(System.getProperty("rdb.test.db", "alarmrdb"));
    pg.setUserName(System.getProperty("rdb.test.user", "alarmrdb"));
    pg.setPassword(BPassword.make(password));
    net.add("pg", pg);
    drivers.add("RdbmsNetwork", net);
    services.add("Drivers", drivers);
    service = new BRdbAlarmService();
    service.setDriver("pg");
    BAlarmClass hvac = new BAlarmClass();
    hvac.setPriority(BAlarmPriorities.make(20, 40, 200, 100));
    service.add("hvac", hvac);
    services.add("AlarmService", service);
    station.add("Services", services);
    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    BLocalHost.INSTANCE.addNavChild(space);
    Station.space = space;
    space.setRootComponent(station);
    station.start();
    Nre.serviceManager.startAllServices();
  }

  static void stopStation() throws Exception
  {
    Nre.serviceManager.stopAllServices();
    Nre.serviceManager.clearAllServices();
    station.stop();
    BLocalHost.INSTANCE.removeNavChild(Station.space);
    service = null;
  }

  static BAlarmRecord alarm(String source, BAbsTime time, String text)
  {
    BAlarmRecord r = new BAlarmRecord();
    r.setSource(BOrdList.make(BOrd.make(source)));
    r.setTimestamp(time);
    r.setSourceState(BSourceState.offnormal);
    r.setAlarmTransition(BSourceState.offnormal);
    r.setAckRequired(true);
    r.setAlarmData(BFacets.make("msgText", BString.make(text)));
    return r;
  }

  /** Waits until the condition holds (routing runs on the service's thread). */
  interface Cond { boolean ok() throws Exception; }
  static void await(String what, Cond c) throws Exception
  {
    for (int i = 0; i < 2000; ++i) { if (c.ok()) return; Thread.sleep(10); }
    fail("timed out waiting for " + what);
  }

  static ArrayList<BAlarmRecord> all(Cursor c)
  {
    ArrayList<BAlarmRecord> list = new ArrayList<BAlarmRecord>();
    if (c == null) return list;
    while (c.next()) list.add((BAlarmRecord)((BAlarmRecord)c.get()).newCopy());
    return list;
  }

  /** The rows of the alarm table as PostgreSQL itself gives them (uuid, source, ackstate). */
  static String rows() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    Connection con = pg.getConnection(pg.getUserName(), pg.getPassword());
    try
    {
      PreparedStatement ps = con.prepareStatement(
        "SELECT source, sourcestate, ackstate, priority, timestamp FROM " + service.getAlarmTableName() + " ORDER BY timestamp");
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        sb.append("  row: ").append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ')
          .append(rs.getString(3)).append(" priority=").append(rs.getInt(4)).append(' ').append(rs.getTimestamp(5)).append('\n');
      rs.close();
      ps.close();
    }
    finally
    {
      con.close();
    }
    return sb.toString();
  }

  /** The timestamp column of the row of the uuid, as PostgreSQL gives it, in milliseconds. */
  static long storedMillis(BUuid uuid) throws Exception
  {
    Connection con = pg.getConnection(pg.getUserName(), pg.getPassword());
    try
    {
      PreparedStatement ps = con.prepareStatement("SELECT timestamp FROM " + service.getAlarmTableName() + " WHERE uuid = ?");
      ps.setString(1, uuid.encodeToString());
      ResultSet rs = ps.executeQuery();
      assertTrue("a row for " + uuid, rs.next());
      long ms = rs.getTimestamp(1).getTime();
      rs.close();
      ps.close();
      return ms;
    }
    finally
    {
      con.close();
    }
  }

////////////////////////////////////////////////////////////////
// Jobs
////////////////////////////////////////////////////////////////

  /**
   * Alarms routed through the RDB alarm service are written into PostgreSQL, acknowledged there,
   * and read back, also by a new service after a restart.
   */
  public static String writeAndReadBack() throws Exception
  {
    StringBuilder r = new StringBuilder();
    mountStation();
    BAlarmDatabase db = service.getAlarmDb();
    assertTrue("the service keeps its alarms in the RDB database", db instanceof BRdbAlarmDatabase);
    db.clearAllRecords(null);
    assertEquals(0, db.getRecordCount());

    BAbsTime now = BAbsTime.now();
    final BAlarmRecord a = alarm("station:|slot:/zoneTemp", now.subtract(BRelTime.makeMinutes(2)), "too hot");
    BAlarmRecord b = alarm("station:|slot:/fanStatus", now.subtract(BRelTime.makeMinutes(1)), "fan failed");
    a.setAlarmClass("hvac");
    b.setAlarmClass("hvac");
    service.routeAlarm(a);
    service.routeAlarm(b);
    final BAlarmDatabase adb = db;
    await("both alarms stored", () -> adb.getRecordCount() == 2);
    r.append("written:\n").append(rows());
    assertEquals("the timestamp column holds the same instant", a.getTimestamp().getMillis(), storedMillis(a.getUuid()));

    BAlarmRecord back = db.getRecord(a.getUuid());
    assertNotNull("read back by uuid", back);
    assertEquals(a.getUuid(), back.getUuid());
    assertEquals(a.getSource(), back.getSource());
    assertEquals("hvac", back.getAlarmClass());
    assertEquals("the class's offnormal priority", 20, back.getPriority());
    assertEquals(a.getTimestamp().getMillis(), back.getTimestamp().getMillis());
    assertEquals("too hot", back.getAlarmData().gets("msgText", ""));
    assertEquals(BAckState.unacked, back.getAckState());
    assertEquals(2, all(db.getOpenAlarms()).size());

    service.ackAlarm((BAlarmRecord)back.newCopy());
    await("the ack stored", () -> adb.getRecord(a.getUuid()).isAcknowledged());
    back = db.getRecord(a.getUuid());
    assertEquals(BAckState.acked, back.getAckState());
    assertFalse(back.getAckTime().isNull());
    r.append("after the ack of the first:\n").append(rows());

    // restart: a new service reads the same table
    stopStation();
    mountStation();
    db = service.getAlarmDb();
    assertEquals(2, db.getRecordCount());
    BAlarmRecord again = db.getRecord(b.getUuid());
    assertEquals("fan failed", again.getAlarmData().gets("msgText", ""));
    BAlarmClass hvac = (BAlarmClass)service.get("hvac");
    assertEquals("counted again from the table", 2, hvac.getTotalAlarmCount());
    assertEquals(1, hvac.getUnackedAlarmCount());
    r.append("restart: ").append(db.getRecordCount()).append(" records, hvac total=")
     .append(hvac.getTotalAlarmCount()).append(" unacked=").append(hvac.getUnackedAlarmCount()).append('\n');
    stopStation();
    return r.toString();
  }

  /**
   * Time queries take both bounds inclusive; source queries give the alarms of one source only;
   * clearing old records removes those before a time and no others.
   */
  public static String queriesByTimeAndSource() throws Exception
  {
    StringBuilder r = new StringBuilder();
    mountStation();
    BAlarmDatabase db = service.getAlarmDb();
    db.clearAllRecords(null);
    BAbsTime t0 = BAbsTime.make(BAbsTime.now().getMillis() / 1000 * 1000);
    String zone = "station:|slot:/zoneTemp";
    String fan = "station:|slot:/fanStatus";
    BAlarmRecord z1 = alarm(zone, t0.subtract(BRelTime.makeHours(3)), "z1");
    BAlarmRecord f1 = alarm(fan, t0.subtract(BRelTime.makeHours(2)), "f1");
    BAlarmRecord z2 = alarm(zone, t0.subtract(BRelTime.makeHours(1)), "z2");
    BAlarmRecord[] recs = { z1, f1, z2 };
    for (int i = 0; i < recs.length; ++i) { recs[i].setAlarmClass("hvac"); service.routeAlarm(recs[i]); }
    final BAlarmDatabase adb = db;
    // the database counts the row, then the class its alarm
    await("three alarms stored", () -> adb.getRecordCount() == 3 && ((BAlarmClass)service.get("hvac")).getTotalAlarmCount() == 3);

    ArrayList<BAlarmRecord> t = all(db.timeQuery(f1.getTimestamp(), z2.getTimestamp()));
    assertEquals("both bounds inclusive", 2, t.size());
    t = all(db.timeQuery(f1.getTimestamp().add(BRelTime.make(1)), z2.getTimestamp()));
    assertEquals("a millisecond after f1 leaves only z2", 1, t.size());
    assertEquals(z2.getUuid(), t.get(0).getUuid());
    t = all(db.timeQuery(t0, t0.add(BRelTime.makeHours(1))));
    assertEquals("no alarm after t0", 0, t.size());
    assertEquals("a reversed range finds nothing", 0, all(db.timeQuery(z2.getTimestamp(), z1.getTimestamp())).size());
    r.append("time: ").append(all(db.timeQuery(z1.getTimestamp(), z2.getTimestamp())).size()).append(" of 3 in [z1, z2]\n");

    ArrayList<BAlarmRecord> s = all(db.getAlarmsForSource(BOrdList.make(BOrd.make(zone))));
    assertEquals(2, s.size());
    for (BAlarmRecord x : s) assertEquals(zone, x.getSource().get(0).toString());
    assertEquals(1, all(db.getAlarmsForSource(BOrdList.make(BOrd.make(fan)))).size());
    assertEquals(0, all(db.getAlarmsForSource(BOrdList.make(BOrd.make("station:|slot:/none")))).size());
    r.append("source: ").append(s.size()).append(" of zoneTemp, 1 of fanStatus\n");

    db.clearOldRecords(f1.getTimestamp(), null);
    assertEquals("only z1 lies before f1", 2, db.getRecordCount());
    assertNull(db.getRecord(z1.getUuid()));
    assertEquals("z1 taken off the class's count", 2, ((BAlarmClass)service.get("hvac")).getTotalAlarmCount());
    r.append("clearOld: ").append(db.getRecordCount()).append(" left\n");
    stopStation();
    return r.toString();
  }

  /**
   * A database that refuses the login: the alarm database stays closed, counts no records and
   * refuses an alarm with an AlarmException instead of losing it silently.
   */
  public static String refusedLogin() throws Exception
  {
    mountStation("not the password");
    BAlarmDatabase db = service.getAlarmDb();
    try
    {
      assertFalse("not opened", db.isOpen());
      assertEquals("no count read", -1, db.getRecordCount());
      try
      {
        db.append(alarm("station:|slot:/zoneTemp", BAbsTime.now(), "lost?"));
        fail("append into a database that refuses the login");
        return null;
      }
      catch (AlarmException e)
      {
        return "refused: " + e.getMessage() + " (" + e.getCause() + ")\n";
      }
    }
    finally
    {
      stopStation();
    }
  }
}
