package com.tridium.workbench.fieldeditors;

import com.tridium.workbench.util.BDatePickerCalendar;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BDateFE edits the date of a BAbsTime: a text field holding the date
 * as YYYY-MM-DD and a button which picks the date from a calendar.
 * Saving keeps the loaded time of day and time zone.
 */
public class BDateFE
  extends BWbFieldEditor
{
  /**
   * The edit button's target; doPick does the work.
   */
  public static final Action pick = newAction(0, null);
  public void pick() { invoke(pick, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDateFE.class);

  public BDateFE()
  {
    field = new BTextField("", 10);
    button = new BButton("...");
    linkTo(null, field, BTextEditor.textModified, setModified);
    linkTo(null, field, BTextField.actionPerformed, actionPerformed);
    linkTo(null, button, BButton.actionPerformed, pick);
    BEdgePane p = new BEdgePane();
    p.setCenter(field);
    p.setRight(button);
    setContent(p);
  }

  /** An editor loaded with the date of the time. */
  public BDateFE(BAbsTime value)
  {
    this();
    // The value is loaded without a context.
    loadValue(value);
  }

  protected void doSetReadonly(boolean readonly)
  {
    field.setEditable(!readonly);
    button.setEnabled(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    BAbsTime t = (BAbsTime)value;
    field.setText(toText(t.getYear(), t.getMonth(), t.getDay()));
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException
  {
    BAbsTime old = (BAbsTime)value;
    int[] ymd = parse(field.getText());
    // parse gives months 1-12 and BMonth counts from 0, so a typed month of 12 becomes ordinal 11.
    // Hour, minute, second, millisecond and time zone come from the loaded value.
    return BAbsTime.make(ymd[0], BMonth.make(ymd[1]-1), ymd[2],
      old.getHour(), old.getMinute(), old.getSecond(), old.getMillisecond(), old.getTimeZone());
  }

  /** Pick the date from the calendar (starting at the typed month). */
  public void doPick()
  {
    int year; BMonth month;
    try
    {
      // Text that is not a valid date opens the calendar at the current month instead.
      int[] ymd = parse(field.getText());
      year = ymd[0]; month = BMonth.make(ymd[1]-1);
    }
    catch(CannotSaveException e)
    {
      BAbsTime now = BAbsTime.now();
      year = now.getYear(); month = now.getMonth();
    }
    BDatePickerCalendar dp = BDatePickerCalendar.dialog(this, year, month);
    // A null result leaves both the text and the modified state as they were.
    if (dp == null) return;
    field.setText(toText(dp.year, dp.month, dp.day));
    // The picked date counts as an edit.
    setModified();
  }

  static String toText(int year, BMonth month, int day)
  {
    // Month ordinals are 0-based, so ordinal 2 shows as "03". Year 5 shows as "0005".
    return pad(year, 4) + "-" + pad(month.getOrdinal()+1, 2) + "-" + pad(day, 2);
  }

  /**
   * Parse YYYY-MM-DD into {year, month 1-12, day}.
   */
  static int[] parse(String s)
    throws CannotSaveException
  {
    // Splitting on "-" gives a negative year an empty first part and four parts, so "-5-01-01" is
    // rejected.
    String[] parts = s.trim().split("-");
    if (parts.length != 3) throw new CannotSaveException("Not a date (YYYY-MM-DD): \"" + s + "\"");
    int y, m, d;
    try
    {
      y = Integer.parseInt(parts[0]);
      m = Integer.parseInt(parts[1]);
      d = Integer.parseInt(parts[2]);
    }
    catch(NumberFormatException e)
    {
      throw new CannotSaveException("Not a date (YYYY-MM-DD): \"" + s + "\"");
    }
    if (m < 1 || m > 12) throw new CannotSaveException("Month out of range: " + m);
    // The day is checked against that month in that year, so day 29 of month 2 passes only in a
    // leap year.
    if (d < 1 || d > BAbsTime.getDaysInMonth(y, BMonth.make(m-1)))
      throw new CannotSaveException("Day out of range: " + d);
    return new int[] { y, m, d };
  }

  static String pad(int v, int n)
  {
    String s = String.valueOf(v);
    while(s.length() < n) s = "0" + s;
    return s;
  }

  BTextField field;
  BButton button;
}
