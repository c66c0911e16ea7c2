package com.tridium.workbench.fieldeditors;

import java.util.ArrayList;

import com.tridium.workbench.util.BDatePickerCalendar;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BButton;

/**
 * BAbsTimeFE edits a BAbsTime as year-month-day hour:minute:second (24
 * hours) with its time zone, and a button which picks the date from a
 * calendar.  The facets showDate, showTime, showSeconds and showTimeZone
 * (all true by default) leave parts out; a part left out is saved from the
 * value given to save (seconds left out are saved as 0).  The time zone
 * and milliseconds are those of that value.
 */
public class BAbsTimeFE
  extends BMultiFieldFE
{
  public static final Action pick = newAction(0, null);
  public void pick() { invoke(pick, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeFE.class);

  public BAbsTimeFE()
  {
    year = new YearField();
    month = new MonthField();
    day = new DayField();
    hour = new HourField();
    minute = new MinuteField();
    second = new SecondField();
  }

  /** An editor with the time loaded. */
  public BAbsTimeFE(javax.baja.sys.BAbsTime time)
  {
    this();
    loadValue(time);
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    BAbsTime t = (BAbsTime)value;
    loaded = t;
    // A facet that is absent, or is not a BBoolean, counts as true.
    showDate = facet(cx, "showDate");
    showTime = facet(cx, "showTime");
    showSeconds = facet(cx, "showSeconds");
    ArrayList list = new ArrayList();
    if (showDate)
    {
      list.add(year); list.add(new LabelField("-"));
      list.add(month); list.add(new LabelField("-"));
      list.add(day);
    }
    if (showTime)
    {
      if (showDate) list.add(new LabelField(" "));
      list.add(hour); list.add(new LabelField(":"));
      list.add(minute);
      if (showSeconds) { list.add(new LabelField(":")); list.add(second); }
    }
    // The time zone is shown as a label only and cannot be edited.
    if (facet(cx, "showTimeZone") && t.getTimeZone() != null)
      list.add(new LabelField(" " + t.getTimeZone().getShortDisplayName(t, cx)));
    fields = (Field[])list.toArray(new Field[list.size()]);

    year.set(t.getYear());
    // The field holds months 1 to 12, while BMonth ordinals run from 0.
    month.set(t.getMonth().getOrdinal() + 1);
    day.set(t.getDay());
    hour.set(t.getHour());
    minute.set(t.getMinute());
    second.set(t.getSecond());

    // The button is made once and afterwards only hidden or shown, so reloads do not add it again.
    if (showDate && datePickerButton == null)
    {
      datePickerButton = new BButton("...");
      add("datePicker", datePickerButton);
      linkTo(null, datePickerButton, BButton.actionPerformed, pick);
    }
    if (datePickerButton != null) datePickerButton.setVisible(showDate);
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    // the time loaded gives what the fields do not show (a subclass may edit another type as a time)
    BAbsTime old = loaded;
    int y = showDate ? year.value : old.getYear();
    BMonth m = showDate ? BMonth.make(month.value - 1) : old.getMonth();
    // The day is cut to the month's length: day 31 with February 2023 saves the 28th.
    int d = showDate ? Math.min(day.value, BAbsTime.getDaysInMonth(y, m)) : old.getDay();
    int h = showTime ? hour.value : old.getHour();
    int min = showTime ? minute.value : old.getMinute();
    // With the time hidden the old seconds are kept; with the time shown but no seconds, 0 is
    // saved.
    int s = !showTime ? old.getSecond() : showSeconds ? second.value : 0;
    // Milliseconds are cleared only when the time is shown without seconds.
    int ms = showTime && !showSeconds ? 0 : old.getMillisecond();
    // A value with no time zone is saved in the local zone.
    BTimeZone tz = old.getTimeZone() == null ? BTimeZone.getLocal() : old.getTimeZone();
    return BAbsTime.make(y, m, d, h, min, s, ms, tz);
  }

  /** Pick the date from the calendar, starting at the month shown. */
  public void doPick()
  {
    BDatePickerCalendar p = BDatePickerCalendar.dialog(this, year.value, BMonth.make(month.value - 1));
    // A cancelled calendar leaves the fields and the modified state as they were.
    if (p == null) return;
    year.set(p.year);
    month.set(p.month.getOrdinal() + 1);
    day.set(p.day);
    setModified();
  }

  private static boolean facet(Context cx, String name)
  {
    Object v = cx == null ? null : cx.getFacet(name);
    return !(v instanceof BBoolean) || ((BBoolean)v).getBoolean();
  }

  class YearField extends Field
  {
    int length() { return 4; }
    /**
     * Years run from 1970 to 2200.
     */
    int min() { return 1970; }
    int max() { return 2200; }
  }

  class MonthField extends Field
  {
    int min() { return 1; }
    int max() { return 12; }
  }

  class DayField extends Field
  {
    int min() { return 1; }
    /**
     * Any day up to 31 is accepted whatever the month; saving cuts it to the month's length.
     */
    int max() { return 31; }
  }

  private Field year, month, day, hour, minute, second;
  private boolean showDate = true, showTime = true, showSeconds = true;

  private BAbsTime loaded;
}
