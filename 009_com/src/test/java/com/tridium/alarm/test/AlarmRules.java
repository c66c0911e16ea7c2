package com.tridium.alarm.test;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmPriorities;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.collection.BITable;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;

import com.tridium.alarm.db.memory.BMemoryAlarmDatabase;

/**
 * The rules the alarm jobs rest on, run in the runtime that ModuleTestHome boots.
 */
public final class AlarmRules
{
  static BAlarmRecord record(String source, BAbsTime time, BSourceState state, boolean ackRequired)
  {
    BAlarmRecord r = new BAlarmRecord();
    r.setTimestamp(time);
    r.setSource(BOrdList.make(BOrd.make(source)));
    r.setAlarmClass("hvac");
    r.setSourceState(state);
    r.setAlarmTransition(state);
    r.setAckRequired(ackRequired);
    r.setPriority(state == BSourceState.fault ? 40 : 20);
    r.setAlarmData(BFacets.make("msgText", BString.make("alarm of " + source)));
    return r;
  }

  /** A record written and read back has every property it had; another version is refused. */
  public static String recordEncoding() throws Exception
  {
    BAlarmRecord r = record("local:|station:|slot:/ahu1/alarm", BAbsTime.make(1700000000000L), BSourceState.fault, true);
    r.setNormalTime(BAbsTime.make(1700000600000L));
    r.setUser("operator");
    r.addAlarmFacet("notes", BString.make("checked the belt"));
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    r.write(new DataOutputStream(buf));
    BAlarmRecord back = new BAlarmRecord();
    back.read(new DataInputStream(new ByteArrayInputStream(buf.toByteArray())));
    Property[] props = r.getPropertiesArray();
    for (int i = 0; i < props.length; ++i)
      assertEquals(props[i].getName(), r.get(props[i]), back.get(props[i]));
    assertEquals(BAckState.unacked, back.getAckState());
    assertTrue(back.getAckRequired());
    assertEquals("checked the belt", back.getAlarmData().gets("notes", null));

    // the same record through the fox channel's codec and a fox message on the wire
    // (the codec sends times as millis, so a record whose times are all set)
    BAlarmRecord sent = (BAlarmRecord)r.newCopy();
    sent.setAckTime(BAbsTime.make(1700000900000L));
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    com.tridium.alarm.fox.FoxAlarmCodec.encodeAlarm(sent).write(new DataOutputStream(wire));
    BAlarmRecord viaFox = com.tridium.alarm.fox.FoxAlarmCodec.decodeAlarm(
      com.tridium.fox.message.FoxMessage.read(new DataInputStream(new ByteArrayInputStream(wire.toByteArray()))));
    for (int i = 0; i < props.length; ++i)
      assertEquals("fox: " + props[i].getName(), sent.get(props[i]), viaFox.get(props[i]));

    byte[] bad = buf.toByteArray();
    bad[3] = 9; // the version number, written first
    try
    {
      new BAlarmRecord().read(new DataInputStream(new ByteArrayInputStream(bad)));
      fail("another record version is refused");
    }
    catch (IOException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("version"));
    }
    return buf.size() + " bytes";
  }

  /** Ack and normal transitions decide whether an alarm is open. */
  public static void ackAndNormalTransitions()
  {
    BAlarmRecord r = record("slot:/p", BAbsTime.now(), BSourceState.offnormal, true);
    assertEquals(BAckState.unacked, r.getAckState());
    assertTrue(r.isAlarm());
    assertTrue("offnormal and unacked: open", r.isOpen());

    r.ackAlarm("seen");
    assertTrue(r.isAcknowledged());
    assertFalse(r.getAckTime().isNull());
    assertEquals("seen", r.getAlarmData().gets("notes", null));
    assertTrue("acked but still offnormal: open", r.isOpen());

    r.setSourceState(BSourceState.normal);
    assertFalse("acked and normal: closed", r.isOpen());
    assertFalse(r.isAlarm());

    BAlarmRecord n = record("slot:/p", BAbsTime.now(), BSourceState.normal, true);
    assertTrue("back to normal but unacked: open", n.isOpen());
    n.setAckState(BAckState.ackPending);
    assertTrue(n.isAckPending());
    assertFalse(n.isAcknowledged());

    BAlarmRecord quiet = record("slot:/p", BAbsTime.now(), BSourceState.offnormal, false);
    assertEquals("a new alarm is unacked", BAckState.unacked, quiet.getAckState());
    assertTrue("offnormal: open although no ack is needed", quiet.isOpen());
    quiet.setSourceState(BSourceState.normal);
    assertFalse("normal and no ack needed: closed though unacked", quiet.isOpen());
    BAlarmRecord alertRec = record("slot:/p", BAbsTime.now(), BSourceState.alert, false);
    assertTrue("an unacked alert is open", alertRec.isOpen());
    alertRec.ackAlarm(null);
    assertFalse(alertRec.isOpen());

    BAlarmRecord alert = record("slot:/p", BAbsTime.now(), BSourceState.normal, false);
    alert.setAlarmTransition(BSourceState.alert);
    assertTrue("an acked alert is kept as normal with an alert transition", alert.isAlarm());

    // the transitions an alarm class asks to be acked
    BAlarmTransitionBits bits = BAlarmTransitionBits.make(BAlarmTransitionBits.TO_OFFNORMAL | BAlarmTransitionBits.TO_NORMAL);
    assertTrue(bits.includes(BSourceState.offnormal));
    assertTrue(bits.includes(BSourceState.normal));
    assertFalse(bits.includes(BSourceState.fault));
    assertFalse(bits.includes(BSourceState.alert));
    BAlarmTransitionBits more = BAlarmTransitionBits.make(bits, BAlarmTransitionBits.toFault, true);
    assertTrue(more.isToFault());
    assertFalse(BAlarmTransitionBits.make(more, BAlarmTransitionBits.toOffnormal, false).isToOffnormal());
    assertSame(BAlarmTransitionBits.ALL, BAlarmTransitionBits.make(0xf));
  }

  /** An alarm class gives each transition its own priority, within 0..255. */
  public static void priorities() throws Exception
  {
    BAlarmPriorities p = BAlarmPriorities.make(20, 40, 200, 100);
    assertEquals(20, p.getPriority(BSourceState.offnormal));
    assertEquals(40, p.getPriority(BSourceState.fault));
    assertEquals(200, p.getPriority(BSourceState.normal));
    assertEquals(100, p.getPriority(BSourceState.alert));
    assertEquals(p, p.decodeFromString(p.encodeToString()));
    assertEquals(255, BAlarmPriorities.DEFAULT.getPriority(BSourceState.offnormal));
    try { BAlarmPriorities.make(20, 40, 256, 100); fail("256 is out of range"); }
    catch (IllegalStateException e) {}
    try { p.decodeFromString("20 forty 200 100"); fail("not a number"); }
    catch (IOException e) {}
  }

  /**
   * The file database (of a mounted alarm service) and the memory database answer
   * queries by time and by source the same way, and list open and ack-pending alarms.
   */
  public static String databaseQueries() throws Exception
  {
    StringBuffer r = new StringBuffer();
    AlarmJobs.mountStation();
    try
    {
      BAlarmDatabase file = AlarmJobs.service.getAlarmDb();
      file.clearAllRecords(null);
      BMemoryAlarmDatabase memory = new BMemoryAlarmDatabase();
      memory.open();
      BAlarmDatabase[] dbs = { file, memory };
      for (int d = 0; d < dbs.length; ++d)
      {
        BAlarmDatabase db = dbs[d];
        BAbsTime t0 = BAbsTime.make(1700000000000L);
        String a = "local:|station:|slot:/ahu1/alarm", b = "local:|station:|slot:/ahu2/alarm";
        for (int i = 0; i < 6; ++i)
        {
          BAlarmRecord rec = record(i % 2 == 0 ? a : b, t0.add(BRelTime.makeMinutes(10 * i)), BSourceState.offnormal, true);
          if (i == 1) rec.setSourceState(BSourceState.normal);
          if (i == 1) rec.setAckState(BAckState.acked);
          if (i == 3) rec.setAckState(BAckState.ackPending);
          db.append(rec);
        }
        assertEquals(6, db.getRecordCount());
        // minutes 10..30: records 1, 2, 3
        TreeSet<Long> times = times(db.timeQuery(t0.add(BRelTime.makeMinutes(10)), t0.add(BRelTime.makeMinutes(30))));
        assertEquals(db.getType() + " " + times, 3, times.size());
        assertTrue(times.first() == t0.getMillis() + 600000L && times.last() == t0.getMillis() + 1800000L);
        ArrayList<BAlarmRecord> ofB = AlarmJobs.all(db.getAlarmsForSource(BOrdList.make(BOrd.make(b))));
        assertEquals(3, ofB.size());
        for (BAlarmRecord x : ofB) assertEquals(b, x.getSource().get(0).toString());
        assertEquals("all but the acked normal one", 5, AlarmJobs.all(db.getOpenAlarms()).size());
        ArrayList<BAlarmRecord> pending = AlarmJobs.all(db.getAckPendingAlarms());
        assertEquals(1, pending.size());
        assertEquals(t0.getMillis() + 1800000L, pending.get(0).getTimestamp().getMillis());
        // filtering a filtered table keeps both filters: the open alarms of ahu1 from minute 20 on
        BITable ofA = (BITable)db.getRelation("openAlarms").filter(x -> ((BAlarmRecord)x).getSource().get(0).toString().equals(a));
        assertEquals(2, AlarmJobs.all(((BITable)ofA.filter(x -> ((BAlarmRecord)x).getTimestamp().getMillis() >= t0.getMillis() + 1200000L)).cursor()).size());
        assertEquals(0, AlarmJobs.all(db.timeQuery(t0.add(BRelTime.makeHours(5)), t0.add(BRelTime.makeHours(6)))).size());
        r.append(db.getType()).append(": ").append(db.getRecordCount()).append(" records, ").append(ofB.size()).append(" of ahu2\n");
      }
      // a record removed from the memory database leaves its count
      memory.remove(AlarmJobs.all(memory.getOpenAlarms()).get(0));
      assertEquals(5, memory.getRecordCount());
      memory.close();
    }
    finally
    {
      AlarmJobs.stopStation();
    }
    return r.toString();
  }

  /**
   * A boolean point whose alarm value is true: true is offnormal (an alarm in the
   * default class, which keeps the default priorities), false is normal again.
   */
  public static String changeOfState() throws Exception
  {
    AlarmJobs.mountStation();
    try
    {
      final BAlarmDatabase db = AlarmJobs.service.getAlarmDb();
      db.clearAllRecords(null);
      javax.baja.control.BBooleanPoint fan = new javax.baja.control.BBooleanPoint();
      javax.baja.alarm.ext.BAlarmSourceExt ext = new javax.baja.alarm.ext.BAlarmSourceExt();
      javax.baja.alarm.ext.offnormal.BBooleanChangeOfStateAlgorithm alg = new javax.baja.alarm.ext.offnormal.BBooleanChangeOfStateAlgorithm();
      alg.setAlarmValue(true);
      ext.setOffnormalAlgorithm(alg);
      ext.setAlarmClass("noSuchClass");
      ext.setAlarmEnable(BAlarmTransitionBits.make(BAlarmTransitionBits.TO_OFFNORMAL | BAlarmTransitionBits.TO_NORMAL));
      fan.add("alarm", ext);
      AlarmJobs.station.add("fan", fan);

      fan.setOut(new javax.baja.status.BStatusBoolean(false));
      fan.execute();
      Thread.sleep(100);
      assertEquals(0, db.getRecordCount());

      fan.setOut(new javax.baja.status.BStatusBoolean(true));
      fan.execute();
      AlarmJobs.await("the alarm stored", () -> db.getRecordCount() == 1);
      BAlarmRecord rec = AlarmJobs.all(db.getOpenAlarms()).get(0);
      assertEquals(javax.baja.alarm.ext.BAlarmState.offnormal, ext.getAlarmState());
      assertEquals(BSourceState.offnormal, rec.getSourceState());
      assertEquals("an unknown class routes to the default class", "defaultAlarmClass", rec.getAlarmClass());
      assertEquals(255, rec.getPriority());

      fan.setOut(new javax.baja.status.BStatusBoolean(false));
      fan.execute();
      final javax.baja.util.BUuid id = rec.getUuid();
      AlarmJobs.await("the return to normal", () -> db.getRecord(id).isNormal());
      assertEquals(javax.baja.alarm.ext.BAlarmState.normal, ext.getAlarmState());
      return db.getRecord(id).toSummaryString();
    }
    finally
    {
      AlarmJobs.stopStation();
    }
  }

  /**
   * The field editors of transition bits, limit enables, priorities and text customizers, loaded
   * again and switched readonly and back: they load, and a click (or Enter) in one of their boxes
   * fires the editor's action once.
   */
  public static void fieldEditorsReloadAfterReadonly() throws Exception
  {
    com.tridium.alarm.ui.BAlarmTransitionBitsFE bits = new com.tridium.alarm.ui.BAlarmTransitionBitsFE();
    bits.loadValue(BAlarmTransitionBits.make(5));
    bits.setReadonly(true);
    bits.loadValue(BAlarmTransitionBits.make(5));
    bits.setReadonly(false);
    bits.loadValue(BAlarmTransitionBits.make(2));
    assertEquals(BAlarmTransitionBits.make(2), bits.saveValue());

    com.tridium.alarm.ui.BLimitEnableFE limits = new com.tridium.alarm.ui.BLimitEnableFE();
    assertEquals(1, actionsOnReload(limits, new javax.baja.alarm.ext.BLimitEnable(), "low"));
    com.tridium.alarm.ui.BAlarmPrioritiesFE priorities = new com.tridium.alarm.ui.BAlarmPrioritiesFE();
    assertEquals(1, actionsOnReload(priorities, BAlarmPriorities.DEFAULT, "fault"));
    com.tridium.alarm.ui.BTextCustomizerFE text = new com.tridium.alarm.ui.BTextCustomizerFE();
    assertEquals(1, actionsOnReload(text, new com.tridium.alarm.BTextCustomizer(), "c0"));
  }

  /** The actions the editor fires on an action of the named child of its content, after loads and a readonly switch. */
  static int actionsOnReload(javax.baja.workbench.BWbEditor ed, javax.baja.sys.BValue value, String child) throws Exception
  {
    ed.loadValue(value);
    ed.loadValue(value.newCopy());
    ed.setReadonly(false);
    ed.loadValue(value.newCopy());
    final int[] fired = { 0 };
    new javax.baja.sys.Subscriber()
    {
      public void event(javax.baja.sys.BComponentEvent e)
      {
        if (e.getId() == javax.baja.sys.BComponentEvent.TOPIC_FIRED && "actionPerformed".equals(e.getSlotName())) fired[0]++;
      }
    }.subscribe(ed);
    javax.baja.sys.BComponent c = (javax.baja.sys.BComponent)((javax.baja.sys.BComponent)ed.getContent()).get(child);
    c.fire((javax.baja.sys.Topic)c.getSlot("actionPerformed"), null);
    return fired[0];
  }

  /** A tray icon shown a second time is still shown, and hides. */
  public static void trayIconShownTwiceStaysShown()
  {
    com.tridium.alarm.ui.BTrayIcon icon = new com.tridium.alarm.ui.BTrayIcon(0, "alarms");
    icon.show();
    icon.show();
    assertTrue(icon.isShowing());
    icon.hide();
    assertFalse(icon.isShowing());
  }

  /**
   * An out of range algorithm returning from a high alarm: a value back above the limit during
   * the return delay holds the alarm, so normal comes a full delay after the last drop.
   */
  public static void outOfRangeReturnDelay() throws Exception
  {
    javax.baja.alarm.ext.BAlarmSourceExt ext = new javax.baja.alarm.ext.BAlarmSourceExt();
    javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm alg = new javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm();
    javax.baja.alarm.ext.BLimitEnable le = new javax.baja.alarm.ext.BLimitEnable();
    le.setHighLimitEnable(true);
    alg.setLimitEnable(le);
    alg.setHighLimit(80);
    ext.setOffnormalAlgorithm(alg);
    ext.setAlarmState(javax.baja.alarm.ext.BAlarmState.highLimit);
    assertNull("the return delay starts", alg.checkAlarms(new javax.baja.status.BStatusNumeric(70), 0, 50));
    assertNull(alg.checkAlarms(new javax.baja.status.BStatusNumeric(91), 0, 50));
    Thread.sleep(100);
    assertNull("a new delay from the second drop", alg.checkAlarms(new javax.baja.status.BStatusNumeric(70), 0, 50));
    Thread.sleep(100);
    assertEquals(javax.baja.alarm.ext.BAlarmState.normal, alg.checkAlarms(new javax.baja.status.BStatusNumeric(70), 0, 50));
  }

  static TreeSet<Long> times(Cursor c)
  {
    TreeSet<Long> s = new TreeSet<Long>();
    while (c.next()) s.add(((BAlarmRecord)c.get()).getTimestamp().getMillis());
    return s;
  }
}
