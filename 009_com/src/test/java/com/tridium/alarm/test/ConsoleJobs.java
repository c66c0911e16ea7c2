package com.tridium.alarm.test;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BNumericPoint;
import javax.baja.gx.Point;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.util.BTypeSpec;
import javax.baja.ui.BFrame;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetApplication;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.workbench.view.BWbView;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.db.memory.BMemoryAlarmDatabase;
import com.tridium.alarm.ui.AlarmTableModel;
import com.tridium.alarm.ui.BAlarmConsole;
import com.tridium.alarm.ui.ConsoleColumns;
import com.tridium.alarm.ui.ConsoleTableModel;
import com.tridium.alarm.ui.SourceTableModel;
import com.tridium.ui.UiEnv;

/**
 * The alarm console's job and the rules of its table models, run in the runtime that
 * ModuleTestHome boots (the console job opens a window: it needs a display, Xvfb in CI).
 */
public final class ConsoleJobs
{
  /** The console's source table model. */
  static ConsoleTableModel model(BAlarmConsole console)
  {
    return (ConsoleTableModel)((DynamicTableModel)console.getTable().getModel()).getRootModel();
  }

  /** The row of the table whose most recent alarm comes from the point. */
  static int row(ConsoleTableModel m, BNumericPoint p)
  {
    BOrd src = ((BAlarmSourceExt)p.get("alarm")).getNavOrd();
    for (int i = 0; i < m.getRowCount(); ++i)
      if (m.getRecord(i).getSource().get(0).equals(src)) return i;
    return -1;
  }

  static void await(String what, AlarmJobs.Cond c) throws Exception
  {
    for (int i = 0; i < 3000; ++i) { if (c.ok()) return; Thread.sleep(10); }
    fail("timed out waiting for " + what);
  }

  /**
   * Two points raise three alarms (one returns to normal and goes off again) and the
   * console, opened in a frame, lists them by source; a third point's alarm reaches the
   * open console; the console acknowledges a source's alarms, and the alarm that is then
   * normal and acknowledged leaves it, the last when its point returns to normal and is
   * acknowledged too.  The window is captured to target/alarm-console.png.
   */
  public static String consoleListsAcksAndClearsAlarms() throws Exception
  {
    StringBuffer r = new StringBuffer();
    startShell();
    AlarmJobs.mountStation();
    BFrame frame = null;
    try
    {
      final BAlarmDatabase db = AlarmJobs.service.getAlarmDb();
      db.clearAllRecords(null);
      BNumericPoint zone = AlarmJobs.addPoint("zoneTemp");
      BNumericPoint supply = AlarmJobs.addPoint("supplyTemp");
      AlarmJobs.setValue(zone, 91);
      AlarmJobs.setValue(supply, 85);
      await("two alarms", () -> db.getRecordCount() == 2);
      AlarmJobs.setValue(zone, 70);
      await("zoneTemp normal", () -> AlarmJobs.all(db.getOpenAlarms()).stream().filter(x -> x.isNormal()).count() == 1);
      AlarmJobs.setValue(zone, 92);
      await("three alarms", () -> db.getRecordCount() == 3);

      // the view the shell opens on the console recipient: its first view agent
      AgentInfo view = AlarmJobs.console.getAgents(null).filter(AgentFilter.is(BWbView.TYPE)).getDefault();
      assertEquals("alarm:AlarmConsole", view.getAgentType().getTypeSpec().toString());
      final BAlarmConsole console = (BAlarmConsole)view.getInstance();
      console.loadValue(AlarmJobs.console);
      frame = new BFrame("Alarm Console", console);
      frame.setScreenBounds(20, 20, 1100, 420);
      frame.open();
      final ConsoleTableModel m = model(console);
      assertEquals("one row per source", 2, m.getRowCount());
      assertEquals(3, m.getAlarmCount());
      int z = row(m, zone);
      assertTrue(z >= 0);
      assertEquals("the most recent alarm of the source", BSourceState.offnormal, m.getRecord(z).getSourceState());
      assertEquals("0 Acked / 2 Unacked", m.getValueAt(z, 3));
      r.append("loaded:   ").append(m.getRowCount()).append(" sources, ").append(m.getAlarmCount()).append(" alarms\n");

      // routed to the open console
      BNumericPoint mixed = AlarmJobs.addPoint("mixedAir");
      AlarmJobs.setValue(mixed, 99);
      await("the new alarm in the console", () -> m.getRowCount() == 3 && m.getAlarmCount() == 4);
      r.append("routed:   ").append(m.getRowCount()).append(" sources, ").append(m.getAlarmCount()).append(" alarms\n");
      Thread.sleep(500);
      r.append("shot:     ").append(capture(console)).append('\n');

      // acknowledge the two alarms of zoneTemp: the one that is normal leaves the console
      BTable table = console.getTable();
      table.getSelection().select(row(m, zone));
      BAlarmRecord[] sel = console.getSelectedAlarms(table);
      assertEquals("a source row selects all its alarms", 2, sel.length);
      console.acknowledgeAlarms(sel);
      final BNumericPoint zp = zone;
      await("the acks routed back", () -> m.getAlarmCount() == 3 && row(m, zp) >= 0 && m.getValueAt(row(m, zp), 3).equals("1 Acked / 0 Unacked"));
      for (int i = 0; i < sel.length; ++i)
        assertTrue(db.getRecord(sel[i].getUuid()).isAcknowledged());
      r.append("acked:    ").append(m.getValueAt(row(m, zone), 3)).append(", ").append(m.getAlarmCount()).append(" alarms\n");

      // zoneTemp back to normal: open again until its return is acknowledged, then gone
      AlarmJobs.setValue(zone, 70);
      await("the return to normal", () -> m.getValueAt(row(m, zp), 3).equals("0 Acked / 1 Unacked"));
      table.getSelection().deselectAll();
      table.getSelection().select(row(m, zone));
      console.acknowledgeAlarms(console.getSelectedAlarms(table));
      await("zoneTemp cleared", () -> row(m, zp) < 0 && m.getRowCount() == 2);
      r.append("cleared:  ").append(m.getRowCount()).append(" sources, ").append(m.getAlarmCount()).append(" alarms\n");
      assertEquals(2, AlarmJobs.all(db.getOpenAlarms()).size());
      return r.toString();
    }
    finally
    {
      if (frame != null) frame.close();
      AlarmJobs.stopStation();
    }
  }

  /** The widget application of the shell: the toolkit starts it when no station runs. */
  static void startShell()
  {
    BWidget.getApplication();
    synchronized (UiEnv.appLock)
    {
      if (UiEnv.app == null)
      {
        UiEnv.app = (BWidgetApplication)BTypeSpec.make("workbench", "WbApplication").getInstance();
        UiEnv.app.start();
      }
    }
  }

  /** Writes the console as it shows on the screen to target/alarm-console.png. */
  static String capture(BWidget w) throws Exception
  {
    return capture(w, "alarm-console.png");
  }

  /** Writes the widget as it shows on the screen to target/name. */
  static String capture(BWidget w, String name) throws Exception
  {
    Robot robot = new Robot();
    robot.waitForIdle();
    Point p = w.translateToScreen(new Point(0, 0));
    Rectangle rect = new Rectangle((int)p.x, (int)p.y, (int)w.getWidth(), (int)w.getHeight());
    assertTrue("laid out " + rect, rect.width > 200 && rect.height > 100);
    BufferedImage img = robot.createScreenCapture(rect);
    File dir = new File(System.getProperty("user.dir"), "target");
    File f = new File(dir.isDirectory() ? dir : new File(System.getProperty("java.io.tmpdir")), name);
    javax.imageio.ImageIO.write(img, "png", f);
    return f.getPath() + " " + rect.width + "x" + rect.height;
  }

////////////////////////////////////////////////////////////////
// Rules
////////////////////////////////////////////////////////////////

  static BAlarmRecord record(String source, long minute, int priority, String msg)
  {
    BAlarmRecord r = AlarmRules.record(source, BAbsTime.make(1700000000000L + minute * 60000L), BSourceState.offnormal, true);
    r.setPriority(priority);
    r.setAlarmData(BFacets.make("msgText", BString.make(msg)));
    return r;
  }

  /**
   * The source table keeps one row per source with its most recent alarm and the source's
   * ack counts, moves an alarm between the counts as it is updated, drops a source with its
   * last alarm, sorts the sources by a column (numbers by value, ties newest first), and
   * hands out a table of one source's alarms; its columns add and remove alarm data columns.
   */
  public static void sourceTableRules() throws Exception
  {
    String a = "local:|station:|slot:/ahu1/alarm", b = "local:|station:|slot:/ahu2/alarm", c = "local:|station:|slot:/ahu3/alarm";
    AlarmJobs.mountStation();
    try
    {
    BMemoryAlarmDatabase db = new BMemoryAlarmDatabase();
    db.open();
    BAlarmRecord a1 = record(a, 0, 200, "a first"), a2 = record(a, 5, 200, "a second");
    BAlarmRecord b1 = record(b, 2, 40, "b"), c1 = record(c, 3, 20, "c\\nnext line");
    db.append(a1); db.append(a2); db.append(b1); db.append(c1);

    ConsoleColumns cols = new ConsoleColumns();
    cols.addDataColumn(null, "msgText");
    int msg = cols.getColumnCount() - 1;
    SourceTableModel m = new SourceTableModel(cols, new BConsoleRecipient(), null);
    m.load(db.getOpenAlarms());
    assertEquals(3, m.getRowCount());
    assertEquals(4, m.getAlarmCount());

    // sorted by priority ascending: 20 (c), 40 (b), 200 (a), not as text ("20", "200", "40")
    m.sortByColumn(7, true);
    assertEquals(c, m.getRecord(0).getSource().get(0).toString());
    assertEquals(b, m.getRecord(1).getSource().get(0).toString());
    assertEquals(a, m.getRecord(2).getSource().get(0).toString());
    assertEquals("the most recent alarm of the source", a2.getUuid(), m.getRecord(2).getUuid());
    assertEquals("0 Acked / 2 Unacked", m.getValueAt(2, 3));
    assertEquals("an escaped newline shows as a space", "c next line", m.getValueAt(0, msg));

    // ties on the column: the source with the newest alarm first
    BAlarmRecord d1 = record("local:|station:|slot:/ahu4/alarm", 9, 40, "d");
    m.update(d1);
    m.sortByColumn(7, true);
    assertEquals(d1.getUuid(), m.getRecord(1).getUuid());
    assertEquals(b1.getUuid(), m.getRecord(2).getUuid());

    // an update moves the alarm between the counts of its source
    BAlarmRecord pending = (BAlarmRecord)a1.newCopy();
    pending.setAckState(javax.baja.alarm.BAckState.ackPending);
    m.update(pending);
    int ra = rowOf(m, a);
    assertEquals("0 Acked / 1 Unacked / 1 Ack Pending", m.getValueAt(ra, 3));
    BAlarmRecord acked = (BAlarmRecord)pending.newCopy();
    acked.setAckState(javax.baja.alarm.BAckState.acked);
    m.update(acked);
    assertEquals("1 Acked / 1 Unacked", m.getValueAt(ra, 3));
    assertEquals(5, m.getAlarmCount());

    // one source's alarms in a table of their own
    AlarmTableModel forA = m.getModelForSource(BOrdList.make(BOrd.make(a)));
    assertEquals(2, forA.getRowCount());
    assertNull(m.getModelForSource(BOrdList.make(BOrd.make("local:|station:|slot:/none"))));

    // the last alarm of a source takes its row with it
    m.remove(b1);
    assertEquals(3, m.getRowCount());
    assertEquals(-1, rowOf(m, b));
    m.remove(a1);
    assertEquals("a keeps its other alarm", 0 + 1, m.getAlarmCount(BOrdList.make(BOrd.make(a))));

    // alarm data columns
    assertEquals(msg, cols.dataColumnIndex("msgText"));
    cols.addDataColumn(null, "notes");
    assertEquals("Notes", cols.getColumn(cols.getColumnCount() - 1).getName());
    assertEquals(-1, cols.removeDataColumn("noSuchKey"));
    assertEquals(msg + 1, cols.removeDataColumn("notes"));
    assertEquals(msg + 1, cols.getColumnCount());
    m.close();
    db.close();
    }
    finally
    {
      AlarmJobs.stopStation();
    }
  }

  static int rowOf(SourceTableModel m, String src)
  {
    for (int i = 0; i < m.getRowCount(); ++i)
      if (m.getRecord(i).getSource().get(0).toString().equals(src)) return i;
    return -1;
  }

  /** Exported data column text is unescaped; a stack trace's "$" survives the unescape. */
  public static void exportRules() throws Exception
  {
    ConsoleColumns cols = new ConsoleColumns();
    cols.addDataColumn(null, "msgText");
    final ArrayList<BAlarmRecord> recs = new ArrayList<BAlarmRecord>();
    recs.add(record("slot:/p", 0, 20, "caf$e9 hot"));
    recs.add(record("slot:/q", 1, 20, "at a.B$C.run(B.java:12)"));
    ConsoleTableModel m = new ConsoleTableModel(cols)
    {
      public BAlarmRecord getRecord(int row) { return recs.get(row); }
      public int getAlarmCount() { return recs.size(); }
      public int getSourceCount() { return recs.size(); }
      public int getRowCount() { return recs.size(); }
    };
    new BTable(m);
    int msg = cols.getColumnCount() - 1;
    assertEquals("caf\u00e9 hot", m.export(0, msg).toString());
    assertEquals("at a.B$C.run(B.java:12)", m.export(1, msg).toString());
    javax.baja.collection.BITable t = m.export();
    assertNotNull(t);
  }
  /**
   * The alarm database view of the alarm service lists the records of its time range (today at
   * first), each once, and leaves out older ones.
   */
  public static void dbViewRules() throws Exception
  {
    AlarmJobs.mountStation();
    try
    {
      BAlarmDatabase db = AlarmJobs.service.getAlarmDb();
      db.clearAllRecords(null);
      BAbsTime now = BAbsTime.now();
      String[] srcs = { "local:|station:|slot:/ahu1/alarm", "local:|station:|slot:/ahu2/alarm", "local:|station:|slot:/ahu3/alarm" };
      for (int i = 0; i < 3; ++i)
        db.append(AlarmRules.record(srcs[i], now.add(javax.baja.sys.BRelTime.makeSeconds(-1 - i)), BSourceState.offnormal, true));
      for (int i = 0; i < 2; ++i)
        db.append(AlarmRules.record(srcs[i], now.add(javax.baja.sys.BRelTime.makeHours(-72 - i)), BSourceState.offnormal, true));
      com.tridium.alarm.ui.BAlarmDbView view = new com.tridium.alarm.ui.BAlarmDbView();
      view.loadValue(AlarmJobs.service);
      final ConsoleTableModel m = (ConsoleTableModel)((DynamicTableModel)view.getTable().getModel()).getRootModel();
      // the query runs as an action of the view, on the engine's thread, adding a row at a time
      await("today's three records", () -> m.getRowCount() >= 3);
      Thread.sleep(200);
      assertEquals("today's records", 3, m.getRowCount());
      java.util.HashSet<String> seen = new java.util.HashSet<String>();
      for (int i = 0; i < m.getRowCount(); ++i)
        seen.add(m.getRecord(i).getSource().get(0).toString());
      assertEquals("each record once", 3, seen.size());
    }
    finally
    {
      AlarmJobs.stopStation();
    }
  }
  /**
   * The web console acknowledges the one open alarm of the uuid it is given, with the note,
   * as the user of its request; a user without operator write on the alarm's class is refused
   * and that alarm stays unacknowledged.
   */
  public static void webConsoleAcks() throws Exception
  {
    AlarmJobs.mountStation();
    try
    {
      final BAlarmDatabase db = AlarmJobs.service.getAlarmDb();
      db.clearAllRecords(null);
      AlarmJobs.setValue(AlarmJobs.addPoint("zoneTemp"), 91);
      AlarmJobs.setValue(AlarmJobs.addPoint("supplyTemp"), 85);
      await("two alarms", () -> db.getRecordCount() == 2);
      ArrayList<BAlarmRecord> open = AlarmJobs.all(db.getOpenAlarms());
      final BAlarmRecord zone = open.get(0).getAlarmData().gets("sourceName", "").equals("zoneTemp") ? open.get(0) : open.get(1);
      final BAlarmRecord supply = zone == open.get(0) ? open.get(1) : open.get(0);

      javax.baja.user.BUser admin = new javax.baja.user.BUser();
      admin.setPermissions(javax.baja.security.BPermissionsMap.SUPER_USER);
      AlarmJobs.station.add("admin", admin);
      javax.baja.user.BUser guest = new javax.baja.user.BUser();
      AlarmJobs.station.add("guest", guest);

      com.tridium.alarm.hx.BHxAlarmConsole web = com.tridium.alarm.hx.BHxAlarmConsole.INSTANCE;
      web.ackAlarmByUuid(zone.getUuid().encodeToString(), "checked the damper", webOp(admin));
      await("the ack stored", () -> db.getRecord(zone.getUuid()).isAcknowledged());
      BAlarmRecord acked = db.getRecord(zone.getUuid());
      assertEquals("admin", acked.getUser());
      assertTrue(acked.getAlarmData().gets("notes", ""), acked.getAlarmData().gets("notes", "").contains("- admin ##\nchecked the damper"));
      assertFalse("only the alarm of that uuid", db.getRecord(supply.getUuid()).isAcknowledged());

      try
      {
        web.ackAlarmByUuid(supply.getUuid().encodeToString(), null, webOp(guest));
        fail("a user without operator write acknowledged an alarm");
      }
      catch (javax.baja.security.PermissionException e)
      {
      }
      Thread.sleep(100);
      assertFalse(db.getRecord(supply.getUuid()).isAcknowledged());
    }
    finally
    {
      AlarmJobs.stopStation();
    }
  }

  /** An op of a web request on the station's console recipient by the user. */
  static javax.baja.hx.HxOp webOp(javax.baja.user.BUser user) throws Exception
  {
    javax.baja.naming.OrdTarget t = BOrd.make("station:|slot:/console").resolve(null, new javax.baja.sys.BasicContext(user, "en"));
    javax.baja.web.WebOp op = new javax.baja.web.WebOp(t, null, null, null);
    return new javax.baja.hx.HxOp(op, new javax.baja.io.HtmlWriter(new java.io.StringWriter()));
  }
}
