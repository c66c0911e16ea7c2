/*
 * Renders schedule date fields as HTML select lists, converts the option values posted back into
 * weekday, day, month and year numbers, and looks up calendar schedule ords in the station. Each
 * list starts with an "Any" entry whose option value is -1, and the other options carry zero-based
 * values. The write methods shift their input into that zero-based form before calling writeList,
 * and the matching save methods reverse the shift on the posted string.
 */
package com.tridium.schedule.hx;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;

/**
 * HxScheduleSupport provides support to schedule editors and viewers.
 */
public class HxScheduleSupport
{
////////////////////////////////////////////////////////////////
// ReferenceSchedules
////////////////////////////////////////////////////////////////

  public static BOrd[] getReferenceSchedules(HxOp op)
  {
    // The BQL query runs from the station root and keeps only calendar schedules whose parent is
    // not an abstract schedule, selecting just each one's slot path ord.
    BOrd ord = BOrd.make(
      "station:|slot:/|bql: select slotPathOrd from schedule:CalendarSchedule where parent.type != " +
        "schedule:AbstractSchedule");
    // Resolving the ord in the op's context yields a collection, which is turned into a table so
    // rows can be read by index; slotPathOrd is its only, and so first, column.
    BITable table = ((BICollection)ord.get(op.get())).toTable();
    Column slotPathOrdCol = table.getColumns().get(0);
    BOrd[] refs = new BOrd[table.size()];
    for (int i = 0; i < refs.length; ++i)
    {
      // Each cell is rendered as text with op as context and parsed again, giving one ord per row
      // in table order; no matches give an empty array.
      refs[i] = BOrd.make(table.get(i, slotPathOrdCol).toString(op));
    }
    return refs;
  }

////////////////////////////////////////////////////////////////
// Writing Date Values
////////////////////////////////////////////////////////////////

  public static void writeWeekday(String name, int val, HxOp op)
    throws Exception
  {
    writeList(weekdays, name, val, op);
  }

  public static void writeDay(String name, int val, HxOp op)
    throws Exception
  {
    // Days are stored as 1..31 but listed zero-based: day 5 becomes 4, which selects option index
    // 5, labelled "5"; -1 stays -1 and selects "Any Day".
    if (val > 0) val -= 1;
    writeList(days, name, val, op);
  }

  public static void writeMonth(String name, int val, HxOp op)
    throws Exception
  {
    writeList(months, name, val, op);
  }

  public static void writeYear(String name, int val, HxOp op)
    throws Exception
  {
    // The list holds "Any Year" plus ten consecutive years starting with the current one, so only
    // those years can be chosen.
    String[] years = new String[11];
    int idx = 0, start = BAbsTime.now().getYear();
    years[idx++] = "Any Year";
    for (int i = 1; i < years.length; ++i)
    {
      // A matching year is replaced by its offset: with current year Y and val Y+2, the match
      // comes when i is 3, so val becomes 2 and the option labelled Y+2 (value 2) is selected.
      if (val == start) val = i - 1;
      years[idx++] = Integer.toString(start++);
    }
    writeList(years, name, val, op);
  }

  /**
   * This method allows us to reliably convert from the above ranges
   * (0..6, 0..31, 0..11) to a BWeekday, BDate day, or BDate month range.
   */
////////////////////////////////////////////////////////////////
// Reading Date Values
////////////////////////////////////////////////////////////////

  public static int saveWeekday(String val)
  {
    return Integer.parseInt(val);
  }

  public static int saveDay(String val)
  {
    int date = Integer.parseInt(val);
    // -1 is the "Any Day" value and passes through; any other value gets back the 1 that writeDay
    // took off.
    return date == -1 ? -1 : date + 1;
  }

  public static int saveMonth(String val)
  {
    return Integer.parseInt(val);
  }

  public static int saveYear(String val)
  {
    int year = Integer.parseInt(val);
    // The posted value is an offset from the current year, so 2 becomes the current year plus 2.
    if (year != -1) year += BAbsTime.now().getYear();
    return year;
  }

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  /**
   * Write the list of options with one of the options selected.
   */
  private static final void writeList(String[] items,
                                      String name,
                                      int selectedItem,
                                      HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The select name is scoped through op, so the posted field arrives under that scoped name.
    out.w("<select ").attr("name", op.scope(name)).w(">");
    for (int i = 0; i < items.length; ++i)
    {
      // The option value is the index minus one, so the leading "Any" entry posts -1 and item i
      // posts i-1.
      out
        .w("<option value='").w(i-1).w("'");
      // The selected value is shifted the same way, so a selectedItem of -1 marks the "Any" entry.
      if (i == selectedItem + 1)
        out.w(" selected='selected'");
      out
        .w(">").w(items[i])
        .w("</option>");
    }
    out.w("</select>");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /*
    BWeekday
      Any Weekday
      Sunday
      Monday
      Tuesday
      Wednesday
      Thursday
      Friday
      Saturday

    BDate Day
      Any Day
      1
      2
      3
      ...
      31

    BDate Month
      Any Month
      Jan
      Feb
      Mar
      Apr
      May
      Jun
      Jul
      Aug
      Sep
      Oct
      Nov
      Dec
   */

  private static String[] weekdays = new String[]
  {
    "Any Weekday", "Sunday", "Monday", "Tuesday", "Wednesday",
    "Thursday", "Friday", "Saturday"
  };

  private static String[] weeks = new String[]
  {
    "Any Week", "Week 1", "Week 2", "Week 3", "Week 4", "Week 5",
    "Last 7 days"
  };
  /**
   * There are 32 slots: index 0 holds "Any Day" and indexes 1..31 hold the day numbers as text.
   */
  private static String[] days = new String[32];

  static
  {
    days[0] = "Any Day";
    for (int i = 1; i < days.length; ++i) days[i] = Integer.toString(i);
  }

  private static String[] months = new String[] {
      "Any Month", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
      "Sep", "Oct", "Nov", "Dec"
  };
}
