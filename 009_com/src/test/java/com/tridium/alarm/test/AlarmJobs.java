package com.tridium.alarm.test;

import static org.junit.Assert.*;

import java.util.ArrayList;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmPriorities;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BAlarmState;
import javax.baja.alarm.ext.BLimitEnable;
import javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm;
import javax.baja.control.BNumericPoint;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Cursor;
import javax.baja.util.BFormat;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

/**
 * The jobs of the alarm part, run in the runtime that ModuleTestHome boots: a station
 * tree mounted by the test (no station starts here) with an alarm service.
 */
public final class AlarmJobs
{
  /** The station tree of the last mount. */
  static BStation station;
  static BAlarmService service;
  static BAlarmClass hvac;
  static BConsoleRecipient console;

  /**
   * Mounts a station with an alarm service (its file database under the home),
   * an alarm class "hvac" (offnormal priority 20, normal 200) and a console
   * recipient linked to it, and starts the services as a station does.
   */
  static void mountStation() throws Exception
  {
    if (service != null) stopStation();
    station = new BStation();
    BComponent services = new BComponent();
    service = new BAlarmService();
    hvac = new BAlarmClass();
    hvac.setPriority(BAlarmPriorities.make(20, 40, 200, 100));
    service.add("hvac", hvac);
    services.add("AlarmService", service);
    station.add("Services", services);
    console = new BConsoleRecipient();
    station.add("console", console);
    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    BLocalHost.INSTANCE.addNavChild(space);
    Station.space = space;
    space.setRootComponent(station);
    console.linkTo(hvac, BAlarmClass.alarm, BConsoleRecipient.routeAlarm);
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
    ext.setToOffnormalText(BFormat.make("too hot"));
    p.add("alarm", ext);
    station.add(name, p);
    return p;
  }

  static void setValue(BNumericPoint p, double v) throws Exception
  {
    p.setOut(new BStatusNumeric(v));
    p.execute();
  }

  /** Waits until the condition holds (routing runs on the service's thread). */
  interface Cond { boolean ok() throws Exception; }
  static void await(String what, Cond c) throws Exception
  {
    for (int i = 0; i < 3000; ++i) { if (c.ok()) return; Thread.sleep(10); }
    fail("timed out waiting for " + what);
  }

  static ArrayList<BAlarmRecord> all(Cursor c)
  {
    ArrayList<BAlarmRecord> list = new ArrayList<BAlarmRecord>();
    while (c.next()) list.add((BAlarmRecord)((BAlarmRecord)c.get()).newCopy());
    return list;
  }

////////////////////////////////////////////////////////////////
// Jobs
////////////////////////////////////////////////////////////////

  /**
   * A point goes above its high limit: the alarm is stored, routed to hvac (its
   * priority, its console), acknowledged, and cleared when the point returns to
   * normal; a restart finds it in the file database.
   */
  public static String pointAlarmLifecycle() throws Exception
  {
    StringBuffer r = new StringBuffer();
    mountStation();
    final BAlarmDatabase db = service.getAlarmDb();
    db.clearAllRecords(null);
    BNumericPoint p = addPoint("zoneTemp");
    BAlarmSourceExt ext = (BAlarmSourceExt)p.get("alarm");

    setValue(p, 72);
    Thread.sleep(100);
    assertEquals("a value within limits raises nothing", 0, db.getRecordCount());

    setValue(p, 91);
    await("the alarm stored", () -> db.getRecordCount() == 1);
    BAlarmRecord rec = all(db.getOpenAlarms()).get(0);
    r.append("raised:   ").append(rec.toSummaryString()).append(" msgText=").append(rec.getAlarmData().gets("msgText", "")).append('\n');
    assertEquals(BAlarmState.highLimit, ext.getAlarmState());
    assertEquals(BSourceState.offnormal, rec.getSourceState());
    assertEquals("hvac", rec.getAlarmClass());
    assertEquals("the class's offnormal priority", 20, rec.getPriority());
    assertEquals(BAckState.unacked, rec.getAckState());
    assertTrue(rec.getAckRequired());
    assertEquals(ext.getNavOrd(), rec.getSource().get(0));
    assertEquals("zoneTemp", rec.getAlarmData().gets("sourceName", null));
    assertEquals(1, hvac.getTotalAlarmCount());
    assertEquals(1, hvac.getUnackedAlarmCount());
    ArrayList<BAlarmRecord> listed = all(console.getOpenAlarms(null));
    r.append("console:  ").append(listed.size()).append(" open alarm(s) of its class\n");
    assertEquals(1, listed.size());
    assertEquals(rec.getUuid(), listed.get(0).getUuid());

    service.ackAlarm((BAlarmRecord)rec.newCopy());
    final javax.baja.util.BUuid id = rec.getUuid();
    await("the ack stored", () -> db.getRecord(id).isAcknowledged());
    rec = db.getRecord(id);
    r.append("acked:    ").append(rec.toSummaryString()).append('\n');
    assertFalse(rec.getAckTime().isNull());
    assertTrue("still offnormal, so still open", rec.isOpen());

    setValue(p, 70);
    await("the return to normal stored", () -> db.getRecord(id).isNormal());
    rec = db.getRecord(id);
    r.append("normal:   ").append(rec.toSummaryString()).append('\n');
    assertEquals(BAlarmState.normal, ext.getAlarmState());
    assertFalse(rec.getNormalTime().isNull());
    // the class asks for an ack of the return to normal too (its ackRequired: offnormal, fault, normal)
    assertEquals(BAckState.unacked, rec.getAckState());
    assertTrue("normal but its return not acked: open", rec.isOpen());
    service.ackAlarm((BAlarmRecord)rec.newCopy());
    await("the second ack stored", () -> db.getRecord(id).isAcknowledged());
    rec = db.getRecord(id);
    r.append("cleared:  ").append(rec.toSummaryString()).append('\n');
    assertFalse("acked and normal: cleared", rec.isOpen());
    assertEquals(0, all(db.getOpenAlarms()).size());
    assertEquals(0, all(console.getOpenAlarms(null)).size());

    // restart: a new service opens the same file database
    stopStation();
    mountStation();
    BAlarmRecord again = service.getAlarmDb().getRecord(id);
    assertNotNull("kept across the restart", again);
    r.append("restart:  ").append(again.toSummaryString()).append(" records=").append(service.getAlarmDb().getRecordCount()).append('\n');
    assertTrue(again.isNormal());
    assertTrue(again.isAcknowledged());
    assertEquals(rec.getTimestamp(), again.getTimestamp());
    stopStation();
    return r.toString();
  }

  /**
   * BFileAlarmDatabase's main ("o"): opens the file database of the running
   * alarm service and closes it; without its argument it does nothing.
   */
  public static String fileDatabaseMain() throws Exception
  {
    mountStation();
    java.io.PrintStream oldOut = System.out;
    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
    System.setOut(new java.io.PrintStream(buf, true));
    try
    {
      com.tridium.alarm.db.file.BFileAlarmDatabase.main(new String[] { "o" });
      System.out.print("|");
      com.tridium.alarm.db.file.BFileAlarmDatabase.main(new String[] { "x" });
    }
    finally
    {
      System.setOut(oldOut);
      stopStation();
    }
    return buf.toString();
  }
}
