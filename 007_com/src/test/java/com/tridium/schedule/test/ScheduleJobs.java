package com.tridium.schedule.test;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.baja.gx.Point;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.schedule.BWeekSchedule;
import javax.baja.status.BStatusNumeric;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BStation;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BFrame;
import javax.baja.ui.BWidget;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

import com.tridium.schedule.ui.BDaySlider;
import com.tridium.schedule.ui.BScheduler;

/**
 * The job of the issue, run on the module classes as the runtime loads them: a weekly numeric
 * schedule with two events a working day (08:00-12:00 at 21, 13:00-17:00 at 20, else the default
 * 16) and a special event on thursday 24 december 2026 (10:00-14:00 at 18).
 */
public final class ScheduleJobs
{
  static final BTimeZone UTC = BTimeZone.UTC;

  static BAbsTime at(int day, int h, int m)
  {
    return BAbsTime.make(2026, BMonth.december, day, h, m, 0, 0, UTC);
  }

  public static BNumericSchedule makeWeekly()
  {
    BNumericSchedule s = new BNumericSchedule();
    s.set("defaultOutput", new BStatusNumeric(16));
    BWeekSchedule week = s.getWeek();
    BWeekday[] workdays = { BWeekday.monday, BWeekday.tuesday, BWeekday.wednesday, BWeekday.thursday, BWeekday.friday };
    for (int i = 0; i < workdays.length; ++i)
    {
      BDailySchedule d = week.get(workdays[i]);
      assertTrue(d.add(BTime.make(8, 0, 0), BTime.make(12, 0, 0), new BStatusNumeric(21)));
      assertTrue(d.add(BTime.make(13, 0, 0), BTime.make(17, 0, 0), new BStatusNumeric(20)));
    }
    BDailySchedule eve = new BDailySchedule(new BDateSchedule(24, BMonth.DECEMBER, 2026),
      BTime.make(10, 0, 0), BTime.make(14, 0, 0), new BStatusNumeric(18));
    s.getSpecialEvents().add("christmasEve", eve);
    return s;
  }

  static double out(BNumericSchedule s, BAbsTime t)
  {
    return ((BStatusNumeric)s.getOutput(t)).getValue();
  }

  /**
   * Output inside and outside each event, and the next change times; returns a report.
   */
  public static String weeklyScheduleJob()
  {
    BNumericSchedule s = makeWeekly();
    StringBuffer r = new StringBuffer();
    int[][] cases = {
      // day, hour, minute, expected output
      { 23, 7, 59, 16 }, { 23, 8, 0, 21 }, { 23, 11, 59, 21 }, { 23, 12, 0, 16 }, { 23, 12, 30, 16 },
      { 23, 13, 0, 20 }, { 23, 16, 59, 20 }, { 23, 17, 0, 16 },
      { 24, 8, 30, 21 }, { 24, 10, 0, 18 }, { 24, 12, 30, 18 }, { 24, 13, 59, 18 }, { 24, 14, 0, 20 }, { 24, 17, 30, 16 },
      { 26, 10, 0, 16 }, { 27, 14, 0, 16 }, { 28, 9, 0, 21 } };
    for (int i = 0; i < cases.length; ++i)
    {
      BAbsTime t = at(cases[i][0], cases[i][1], cases[i][2]);
      double v = out(s, t);
      r.append(t.getWeekday().getTag()).append(' ').append(t).append(" -> ").append(v).append('\n');
      assertEquals(t.toString(), cases[i][3], v, 0.0);
    }
    int[][] next = {
      // from day, hour, minute -> next change day, hour, minute, value
      { 23, 7, 0, 23, 8, 0, 21 }, { 23, 12, 30, 23, 13, 0, 20 }, { 23, 17, 30, 24, 8, 0, 21 },
      { 24, 9, 0, 24, 10, 0, 18 }, { 24, 13, 30, 24, 14, 0, 20 }, { 25, 17, 30, 28, 8, 0, 21 } };
    for (int i = 0; i < next.length; ++i)
    {
      BAbsTime from = at(next[i][0], next[i][1], next[i][2]);
      BAbsTime n = s.nextChange(from);
      r.append("next change after ").append(from).append(" -> ").append(n).append(" = ").append(out(s, n)).append('\n');
      assertEquals(from.toString(), at(next[i][3], next[i][4], next[i][5]), n);
      assertEquals(next[i][6], out(s, n), 0.0);
    }
    return r.toString();
  }

  /**
   * The schedule editor view on the weekly schedule of makeWeekly, mounted in a station space
   * and opened in a frame: returns the rows of the view's tables (the special events) and the
   * number of day sliders and of colours drawn; the frame's picture is written to the PNG file
   * named by the system property "schedule.screenshot".
   */
  public static String editorView()
    throws Exception
  {
    BNumericSchedule s = makeWeekly();
    // the station of the web schedulers' jobs when they ran first in this runtime, else one made here
    BComponentSpace space = (BComponentSpace)BLocalHost.INSTANCE.getNavChild("station");
    boolean own = space == null;
    if (own)
    {
      space = new BComponentSpace("station", null, BOrd.make("station:"));
      BLocalHost.INSTANCE.addNavChild(space);
      space.setRootComponent(new BStation());
    }
    space.getRootComponent().add("editedSchedule", s);
    BFrame frame = null;
    try
    {
      BScheduler view = new BScheduler();
      view.loadValue(s, null);
      frame = new BFrame("Weekly schedule", view);
      frame.setScreenBounds(0, 0, 1000, 720);
      frame.open();
      for (int i = 0; i < 300 && !frame.isShowing(); ++i) Thread.sleep(100);
      Robot robot = new Robot();
      robot.waitForIdle();
      Thread.sleep(1500);
      robot.waitForIdle();
      Point p = view.translateToScreen(new Point(0, 0));
      Rectangle r = new Rectangle((int)p.x, (int)p.y, (int)view.getWidth(), (int)view.getHeight());
      BufferedImage img = robot.createScreenCapture(r);
      String file = System.getProperty("schedule.screenshot");
      if (file != null) javax.imageio.ImageIO.write(img, "png", new File(file));
      Set<Integer> colours = new HashSet<Integer>();
      for (int y = 0; y < img.getHeight(); y += 2)
        for (int x = 0; x < img.getWidth(); x += 2)
          colours.add(img.getRGB(x, y) & 0xffffff);
      StringBuilder out = new StringBuilder();
      out.append("view ").append(r.width).append('x').append(r.height).append(", ")
        .append(count(view, BDaySlider.class)).append(" day sliders, ").append(colours.size()).append(" colours\n");
      tables(view, out);
      return out.toString();
    }
    finally
    {
      if (frame != null) frame.close();
      space.getRootComponent().remove("editedSchedule");
      if (own) BLocalHost.INSTANCE.removeNavChild(space);
    }
  }

  /**
   * The right-click menus of a schedule that a driver imports and of a schedule export (their menu
   * agents): each adds the command that runs its descriptor, which the test invokes; returns the
   * labels of those commands. The menu of the schedule is shown in a frame and its picture is
   * written to the PNG file named by the system property "schedule.menushot".
   */
  public static String driverMenus()
    throws Exception
  {
    javax.baja.sys.BComponent root = new javax.baja.sys.BComponent();
    BNumericSchedule sup = makeWeekly();
    sup.setLastModified(BAbsTime.make(2026, BMonth.december, 1, 9, 0, 0, 0, BTimeZone.UTC));  // newer than sent
    root.add("sup", sup);
    javax.baja.schedule.driver.BScheduleExport exp = (javax.baja.schedule.driver.BScheduleExport)javax.baja.sys.Sys.getType("scheduleTest:TestScheduleExport").getInstance();
    exp.setSupervisorId("slot:/sup");
    root.add("export", exp);
    BNumericSchedule sub = new BNumericSchedule();
    root.add("sub", sub);
    javax.baja.schedule.driver.BScheduleImportExt imp = (javax.baja.schedule.driver.BScheduleImportExt)javax.baja.sys.Sys.getType("scheduleTest:TestScheduleImport").getInstance();
    sub.add("ext", imp);
    new BComponentSpace("test", null, null).setRootComponent(root);

    StringBuilder out = new StringBuilder();
    BFrame frame = new BFrame("Schedules", new javax.baja.ui.BLabel("schedules"));
    frame.setScreenBounds(0, 0, 500, 400);
    frame.open();
    try
    {
      javax.baja.ui.BMenu menu = javax.baja.workbench.nav.menu.BNavMenuAgent.makeFor(sub).makeMenu(frame, sub);
      javax.baja.ui.Command c = last(menu);
      out.append(c.getClass().getSimpleName()).append('\n');
      c.invoke();                                                  // the engine runs it
      for (int i = 0; i < 600 && imp.getLastAttempt().isNull(); ++i) Thread.sleep(50);
      assertFalse(imp.getLastAttempt().isNull());
      menu.open(frame, 20, 20);
      Thread.sleep(1200);
      String file = System.getProperty("schedule.menushot");
      if (file != null) javax.imageio.ImageIO.write(new Robot().createScreenCapture(new Rectangle(0, 0, 600, 500)), "png", new File(file));
      menu.close();

      c = last(javax.baja.workbench.nav.menu.BNavMenuAgent.makeFor(exp).makeMenu(frame, exp));
      out.append(c.getClass().getSimpleName()).append('\n');
      c.invoke();
      assertNotNull(exp.getClass().getField("sent").get(exp));
    }
    finally
    {
      frame.close();
    }
    return out.toString();
  }

  /** The command of the last item of the menu. */
  static javax.baja.ui.Command last(javax.baja.ui.BMenu menu)
  {
    javax.baja.ui.BMenuItem[] items = (javax.baja.ui.BMenuItem[])menu.getChildren(javax.baja.ui.BMenuItem.class);
    return items[items.length - 1].getCommand();
  }

  static int count(BWidget w, Class<?> cls)
  {
    int n = cls.isInstance(w) ? 1 : 0;
    BWidget[] kids = w.getChildWidgets();
    for (int i = 0; i < kids.length; ++i) n += count(kids[i], cls);
    return n;
  }

  static void tables(BWidget w, StringBuilder out)
  {
    if (w instanceof BTable)
    {
      TableModel m = ((BTable)w).getModel();
      for (int row = 0; row < m.getRowCount(); ++row)
      {
        out.append("row:");
        for (int col = 0; col < m.getColumnCount(); ++col) out.append(" | ").append(m.getValueAt(row, col));
        out.append('\n');
      }
    }
    BWidget[] kids = w.getChildWidgets();
    for (int i = 0; i < kids.length; ++i) tables(kids[i], out);
  }
}
