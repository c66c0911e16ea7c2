package com.tridium.schedule.test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.agent.AgentList;
import javax.baja.agent.BPxView;
import javax.baja.hx.BHxView;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.ui.BLayout;
import javax.baja.ui.pane.BCanvasPane;
import javax.baja.ui.px.PxEncoder;
import javax.baja.workbench.view.BWbViewBinding;

import com.tridium.hx.test.HxJobs;
import com.tridium.hx.test.HxViewJobs;
import com.tridium.schedule.ui.BCurrentDaySummary;
import com.tridium.sys.Nre;

/**
 * The web schedulers, run beneath the schedule module's class loader on the station of the hx
 * tests (HxJobs.tree): each view asked for its page, its links followed as the page's script
 * posts them (an event naming the view's change-view command and the form values the link
 * sets), the form it then shows filled in and posted back as the browser submits it.
 */
public final class ScheduleHxJobs
{
  /**
   * The event every link of the schedulers' pages posts.
   */
  static final String CHANGE_VIEW = "BHxScheduler-ChangeViewCommand";

  /** The schedule named under the plant of the hx station, made by make if not there yet. */
  static BComponent mount(String name, BComponent make) throws Exception
  {
    BComponent plant = (BComponent)BOrd.make("station:|slot:/plant").get(HxJobs.tree());
    // An existing child is reused and make is then ignored. Jobs mounting the same name, such as
    // office, see each other's changes.
    if (plant.get(name) == null) plant.add(name, make);
    return (BComponent)plant.get(name);
  }

  static String get(String view, String ord) throws Exception
  {
    return HxViewJobs.serve(HxViewJobs.view(view), ord, "GET", null, null, null);
  }

  /** A link of the page followed: the form values it sets posted with its event. */
  static String follow(String view, String ord, String... values) throws Exception
  {
    Map<String, String> form = new LinkedHashMap<String, String>();
    form.put("hx.event", CHANGE_VIEW);
    // An empty hx.path, as the page's links post it.
    form.put("hx.path", "");
    // The values come as name, value pairs. An odd count throws.
    for (int i = 0; i < values.length; i += 2) form.put(values[i], values[i + 1]);
    return HxViewJobs.serve(HxViewJobs.view(view), ord, "POST", form, null, null);
  }

  /** The page's form submitted with the values given changed; the answer, or why it was refused. */
  static String submit(String view, String ord, String page, String... values)
  {
    // Starting from the page's own form means unchanged fields post as the page holds them.
    Map<String, String> form = HxViewJobs.formOf(page);
    for (int i = 0; i < values.length; i += 2) form.put(values[i], values[i + 1]);
    try
    {
      String a = HxViewJobs.serve(HxViewJobs.view(view), ord, "POST", form, null, null);
      // Only the first line of the answer is kept.
      return a.substring(0, a.indexOf('\n'));
    }
    catch (Exception e)
    {
      // The failure's message is returned, so a refused post is recorded rather than thrown.
      return "refused: " + e.getMessage();
    }
  }

  /** The form values of a time editor named name at hour:minute. */
  static String[] time(String name, int hour, int minute)
  {
    // The hour list posts the twelve-hour hour less one: 18 gives 5 with ampm 1, 9 gives 8 with
    // ampm 0, and 0 or 12 gives 11.
    return new String[] { name + ".time.twelveHour", String.valueOf((hour + 11) % 12), name + ".time.min", String.valueOf(minute),
      name + ".time.ampm", hour < 12 ? "0" : "1" };
  }

  static String[] join(String[]... parts)
  {
    java.util.List<String> all = new java.util.ArrayList<String>();
    for (String[] p : parts) all.addAll(java.util.Arrays.asList(p));
    return all.toArray(new String[all.size()]);
  }

  static String events(BTimeSchedule[] times)
  {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < times.length; ++i) s.append(' ').append(times[i].getStart()).append('-').append(times[i].getFinish())
      .append('=').append(times[i].getEffectiveValue().getValueValue());
    return s.toString();
  }

  /**
   * The weekly scheduler of the numeric schedule of ScheduleJobs.makeWeekly: its page, the add
   * event link of wednesday followed, the add form posted with 18:00-20:00 at 19, then once with
   * a start after its finish; the wednesday events after each. The page and the scripts it names
   * are laid out for a browser (lay).
   */
  public static String weeklyScheduler() throws Exception
  {
    String ord = "station:|slot:/plant/office";
    BNumericSchedule s = (BNumericSchedule)mount("office", ScheduleJobs.makeWeekly());
    StringBuffer r = new StringBuffer();
    String page = get("schedule:HxScheduler", ord);
    lay(page, "weekly.html");
    // "3" is wednesday's ordinal, counting sunday as 0.
    r.append(page).append("\n--- add link: ").append(follow("schedule:HxScheduler", ord, "add", "3"));
    String form = get("schedule:HxScheduler", ord);
    // Everything from the modify box on. indexOf gives -1 if the page lacks it, and substring then
    // throws.
    r.append("\n--- add form\n").append(form.substring(form.indexOf("schedule-HxScheduler-modBox")));
    r.append("\n--- posted: ").append(submit("schedule:HxScheduler", ord, form,
      join(time("start", 18, 0), time("finish", 20, 0), new String[] { "value.value", "19" })));
    r.append("\nwednesday:").append(events(s.get(BWeekday.wednesday).getTimesInOrder()));

    // The add link is followed again to reopen the add form for the second post.
    follow("schedule:HxScheduler", ord, "add", "3");
    form = get("schedule:HxScheduler", ord);
    // A start after its finish: the result records whether the event was refused or how it was
    // stored.
    r.append("\n--- posted 21:00-20:00: ").append(submit("schedule:HxScheduler", ord, form,
      join(time("start", 21, 0), time("finish", 20, 0), new String[] { "value.value", "15" })));
    r.append("\nwednesday:").append(events(s.get(BWeekday.wednesday).getTimesInOrder()));
    r.append("\n--- page\n").append(get("schedule:HxScheduler", ord));
    return r.toString();
  }

  /**
   * The special events of the weekly schedule: a date event "boxingDay" (26 december of any
   * year) added through its add link and form, then an event of 09:00-12:00 at 17 added to it
   * through its add event link; the special events and the output on 26 december 2026.
   */
  public static String specialEvents() throws Exception
  {
    String ord = "station:|slot:/plant/office";
    BNumericSchedule s = (BNumericSchedule)mount("office", ScheduleJobs.makeWeekly());
    StringBuffer r = new StringBuffer(get("schedule:HxSpecialEvents", ord));
    r.append("\n--- add link: ").append(follow("schedule:HxSpecialEvents", ord, "action", "add", "selected", "0"));
    String form = get("schedule:HxSpecialEvents", ord);
    lay(form, "special-add.html");
    // Starts 60 characters before the heading, so the text just above it is kept.
    r.append("\n--- add form\n").append(form.substring(form.indexOf("Add Event</b>") - 60));
    // the fields of a date event; the day list posts the day less one
    r.append("\n--- posted: ").append(submit("schedule:HxSpecialEvents", ord, form,
      "name", "boxingDay", "type", "0", "weekday", "-1", "day", "25", "month", "11", "year", "-1"));
    BDailySchedule[] special = s.getSpecialEventsChildren();
    for (int i = 0; i < special.length; ++i)
      r.append("\nspecial event ").append(special[i].getName()).append(": ").append(special[i].getDays().toString(null));

    // "selected 0" is the first special event, here the one just added.
    r.append("\n--- add event link: ").append(follow("schedule:HxSpecialEvents", ord, "action", "addEvent", "selected", "0"));
    form = get("schedule:HxSpecialEvents", ord);
    r.append("\n--- posted: ").append(submit("schedule:HxSpecialEvents", ord, form,
      join(time("start", 9, 0), time("finish", 12, 0), new String[] { "value.value", "17" })));
    BDailySchedule boxing = (BDailySchedule)s.getSpecialEvents().get("boxingDay");
    r.append("\nboxingDay:").append(events(boxing.getDay().getTimesInOrder()));
    // 10:00 UTC lies inside the 09:00-12:00 event added to boxingDay.
    BAbsTime t = BAbsTime.make(2026, BMonth.december, 26, 10, 0, 0, 0, javax.baja.timezone.BTimeZone.UTC);
    r.append("\noutput at ").append(t).append(": ").append(s.getOutput(t));
    r.append("\n--- page\n").append(get("schedule:HxSpecialEvents", ord));
    return r.toString();
  }

  /**
   * The event of christmas eve of the weekly schedule of ScheduleJobs.makeWeekly, its modify link
   * followed and its form posted with an output that is no number: why it was refused, and the
   * events of christmas eve after.
   */
  public static String specialEventModifiedWithABadOutput() throws Exception
  {
    String ord = "station:|slot:/plant/hall";
    BNumericSchedule s = (BNumericSchedule)mount("hall", ScheduleJobs.makeWeekly());
    // selected 0 and event 0 pick the first special event and its first time range, which the
    // result reads as christmasEve.
    follow("schedule:HxSpecialEvents", ord, "event", "0", "action", "modifyEvent", "selected", "0");
    String form = get("schedule:HxSpecialEvents", ord);
    StringBuffer r = new StringBuffer("posted: ").append(submit("schedule:HxSpecialEvents", ord, form,
      join(time("start", 10, 0), time("finish", 14, 0), new String[] { "value.value", "eighteen" })));
    BDailySchedule eve = (BDailySchedule)s.getSpecialEvents().get("christmasEve");
    return r.append("\nchristmasEve:").append(events(eve.getDay().getTimesInOrder())).toString();
  }

  /**
   * The calendar scheduler of a calendar of new year's day: a week-and-day event "laborDay" (the
   * first monday of september) added through its add link and form; the calendar's days and
   * whether it is in effect on 6 and 13 september 2027.
   */
  public static String calendarScheduler() throws Exception
  {
    String ord = "station:|slot:/plant/holidays";
    BCalendarSchedule cal = new BCalendarSchedule();
    // Day 1 of january, any year (-1).
    cal.add("newYear", new BDateSchedule(1, BMonth.JANUARY, -1));
    cal = (BCalendarSchedule)mount("holidays", cal);
    StringBuffer r = new StringBuffer(get("schedule:HxCalendarScheduler", ord));
    r.append("\n--- add link: ").append(follow("schedule:HxCalendarScheduler", ord, "action", "add", "selected", "0"));
    String form = get("schedule:HxCalendarScheduler", ord);
    r.append("\n--- add form\n").append(form.substring(form.indexOf("Add Event</b>") - 60));
    // the fields of a week-and-day event: monday, the first week (the week list posts it less
    // one), september
    r.append("\n--- posted: ").append(submit("schedule:HxCalendarScheduler", ord, form,
      "name", "laborDay", "type", "2", "weekday", "1", "week", "0", "month", "8"));
    BWeekAndDaySchedule labor = (BWeekAndDaySchedule)cal.get("laborDay");
    r.append("\nlaborDay: weekday ").append(labor.getWeekday()).append(" week ").append(labor.getWeek())
      .append(" month ").append(labor.getMonth()).append(" (").append(labor.toString(null)).append(')');
    // In 2027, 6 september is the first monday and 13 september the second, so only the first
    // should be in effect.
    for (int day : new int[] { 6, 13 })
    {
      BAbsTime t = BAbsTime.make(2027, BMonth.september, day, 12, 0, 0, 0, javax.baja.timezone.BTimeZone.UTC);
      r.append("\nin effect ").append(t).append(": ").append(cal.isEffective(t));
    }
    r.append("\n--- page\n").append(get("schedule:HxCalendarScheduler", ord));
    return r.toString();
  }

  /**
   * A px page made here holding a current day summary bound to a schedule of 08:00-12:00 at 21
   * every day, served by the hx agent that the runtime offers for the px view: its bars.
   */
  public static String currentDaySummary() throws Exception
  {
    BNumericSchedule daily = new BNumericSchedule();
    // 16 is the output outside 08:00-12:00.
    daily.set("defaultOutput", new BStatusNumeric(16));
    // Ordinals 0 to 6 give the same range on every weekday.
    for (int i = 0; i < 7; ++i)
      daily.getWeek().get(BWeekday.make(i)).add(BTime.make(8, 0, 0), BTime.make(12, 0, 0), new BStatusNumeric(21));
    BComponent sched = mount("lobby", daily);

    BCanvasPane canvas = new BCanvasPane();
    canvas.set(BCanvasPane.viewSize, javax.baja.gx.BSize.make(600, 80));
    BCurrentDaySummary summary = new BCurrentDaySummary();
    summary.setLayout(BLayout.makeAbs(10, 10, 580, 60));
    BWbViewBinding binding = new BWbViewBinding();
    binding.setOrd(BOrd.make("station:|slot:/plant/lobby"));
    summary.add("binding", binding);
    canvas.add("today", summary);
    File px = new File(Nre.stationHome, "lobby.px");
    try (java.io.OutputStream out = new java.io.FileOutputStream(px)) { new PxEncoder(out).encodeDocument(canvas); }
    // The view is added only once. The px file is rewritten on every run.
    if (sched.get("today") == null) sched.add("today", new BPxView(null, null, null, BOrd.make("file:" + px.getAbsolutePath())));

    AgentList agents = sched.getAgents(null);
    // "today/hx" names the hx agent of the px view added as today.
    BHxView view = (BHxView)agents.get("today/hx").getInstance();
    String page = HxViewJobs.serve(view, "station:|slot:/plant/lobby", "GET", null, null, null);
    return view.getType() + "\n" + page;
  }

  /** The page and the scripts and styles it names, laid in the folder of "schedule.pageDir" for a browser. */
  static void lay(String answer, String name) throws Exception
  {
    File dir = new File(System.getProperty("schedule.pageDir", "target/schedule-page"));
    dir.mkdirs();
    // Everything after the answer's first line is written.
    Files.write(new File(dir, name).toPath(), answer.substring(answer.indexOf('\n') + 1).getBytes("UTF-8"));
    // Captures the module name and the resource path of each single-quoted href or src under
    // /module/.
    Matcher m = Pattern.compile("(?:href|src)='/module/([a-zA-Z]+)/([^']+)'").matcher(answer);
    while (m.find())
    {
      File f = new File(dir, "module/" + m.group(1) + "/" + m.group(2));
      f.getParentFile().mkdirs();
      // Resources of the hx module come from its class loader, all others from this module's.
      ClassLoader l = m.group(1).equals("hx") ? BHxView.class.getClassLoader() : ScheduleHxJobs.class.getClassLoader();
      try (InputStream in = l.getResourceAsStream(m.group(2))) { Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING); }
    }
  }
}
