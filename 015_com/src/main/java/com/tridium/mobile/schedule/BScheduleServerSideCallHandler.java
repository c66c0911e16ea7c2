/*
 * Handles schedule calls from the mobile client on the station side. getSnapshot returns a copy of
 * a composite schedule target. save copies an edited schedule back into the target and, for
 * control schedules, stamps and executes it. The remaining methods compute a month's highlighted
 * dates, a day summary and a display string, and return them as JSON or plain strings. Arguments
 * come either as the value itself or as a BVector with "schedule" and "time" entries.
 */
package com.tridium.mobile.schedule;

import com.tridium.schedule.ScheduleUtil;
import com.tridium.schedule.ui.BSummary;

import java.util.ArrayList;
import java.util.List;

import javax.baja.box.BIServerSideCallHandler;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCompositeSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMonth;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BScheduleServerSideCallHandler extends BSingleton implements BIServerSideCallHandler
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleServerSideCallHandler.class);  

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final BScheduleServerSideCallHandler INSTANCE = new BScheduleServerSideCallHandler();

  /**
   * The private constructor leaves INSTANCE as the only instance.
   */
  private BScheduleServerSideCallHandler() {}

  /**
   * The target is the live schedule and args is the edited one; ScheduleUtil copies args into the
   * target using the caller's context.
   */
  public BValue save(BComponent target, BValue args, Context cx)
  {
    BAbstractSchedule snapshot = (BAbstractSchedule) target;
    BAbstractSchedule updated = (BAbstractSchedule) args;
    ScheduleUtil.stationSideAuditableCopyFrom(snapshot, updated, cx);

    // For control schedules, lastModified is stamped and execute() runs after the copy, so it
    // works on the updated values.
    if (snapshot instanceof BControlSchedule)
    {
    	BControlSchedule cs = (BControlSchedule)snapshot;
    	cs.setLastModified(BAbsTime.now());
    	cs.execute();
    }
    
    return target;
  }

  public BString getHighlightedDates(BComponent target, BValue args, Context cx)
  {
    BAbstractSchedule schedule = (BAbstractSchedule) ((BVector) args).get("schedule");
    BAbsTime time = (BAbsTime) ((BVector) args).get("time");
    int year = time.getYear();
    BMonth month = time.getMonth();
    BAbsTime begin = BAbsTime.make(year, month, 1);
    // End is the first day of the following month, rolling into January of the next year after
    // December, so the loop covers exactly one month.
    BAbsTime end = begin.getMonth() == BMonth.december ?
                   BAbsTime.make(begin.getYear() + 1, BMonth.january, 1) :
                   BAbsTime.make(begin.getYear(), begin.getMonth().next(), 1);
    BAbsTime runner = begin;
    BAbsTime next = runner.nextDay();
    List days = new ArrayList();
    while (runner.isBefore(end))
    {
      // A day is highlighted when the schedule is effective at the day's start, or when next(true,
      // runner, next) returns non-null for the span from this day to the next.
      if (schedule.isEffective(runner) || schedule.next(true, runner, next) != null)
        days.add(runner);
      runner = next;
      next = runner.nextDay();
    }

    JSONArray result = new JSONArray();
    for (int i = 0; i < days.size(); i++)
    {
      BAbsTime day = (BAbsTime) days.get(i);
      int y = day.getYear();
      // BMonth ordinals start at zero, so one is added. Month and day are zero-padded into
      // year-MM-dd strings; for example, ordinal 2 and day 5 give year-03-05.
      int m = day.getMonth().getOrdinal() + 1;
      int d = day.getDay();
      result.put(new StringBuffer().append(y).append('-').append((m < 10) ? "0" : "").append(m).append('-').append((d < 10) ? "0" : "").append(d).toString());
    }
    return BString.make(result.toString());
  }

  public BString getDaySummary(BComponent target, BValue args, Context cx) throws JSONException
  {
    BWeeklySchedule schedule = (BWeeklySchedule) ((BVector) args).get("schedule");
    BAbsTime time = (BAbsTime) ((BVector) args).get("time");
    BSummary.Model model = new BSummary.Model();
    JSONArray result = new JSONArray();
    // The time is cut back to the start of its day before the summary model refreshes its rows,
    // and each row's first three values become timestamp, output and source.
    BAbsTime day = BAbsTime.make(time.getYear(), time.getMonth(), time.getDay());
    model.setSchedule(schedule);
    model.setContext(cx);
    model.refreshRows(day);
    for (int i = 0; i < model.getRowCount(); i++)
    {
    	Object[] row = model.getRowValues(i);
    	JSONObject o = new JSONObject();
    	o.put("timestamp", row[0]);
    	o.put("output", row[1]);
    	o.put("source", row[2]);
      result.put(o);
    }
    return BString.make(result.toString());
  }

  public BString getDailyScheduleDisplayString(BComponent target, BValue args, Context cx)
  {
    // The display string is the argument's own toString for the caller's context; target is not
    // used.
    return BString.make(args.toString(cx));
  }

  /**
   * Only composite schedules can be snapshotted, as a copy made with newCopy(true); any other
   * target raises PermissionException.
   */
  public BValue getSnapshot(BComponent target, Context cx)
  {
    if (target instanceof BCompositeSchedule)
    	return target.newCopy(true);
  
    throw new PermissionException("Can only retrieve snapshot of a BCompositeSchedule");
  }
}
