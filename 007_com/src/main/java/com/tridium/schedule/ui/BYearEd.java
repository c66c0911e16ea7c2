/*
 * Edits a year schedule through an editable drop-down that offers "any year" and ten years from
 * the current one. load stores the schedule and shows its year or the any-year text. Typing or
 * choosing fires yearModified, and doYearModified writes the text back to the schedule and fires
 * modified. select only changes the text.
 */
package com.tridium.schedule.ui;

import javax.baja.schedule.BYearSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.list.BList;

public class BYearEd extends BAbstractScheduleWidget
{

  BTextDropDown yearBox = new BTextDropDown(9, true);

  BYearSchedule schedule;

/*-
  Actions
-*/

  public static final Action yearModified   = newAction(0, null);
  public void yearModified() { invoke(yearModified, null, null); }

/*-
  Action Implementations
-*/

  public void doYearModified()
  {
    String t = yearBox.getText().trim();
    // An empty box leaves the schedule as it is.
    if (t.equals("")) return;

    // The any-year text is matched against the same lexicon entry the list shows, making the
    // schedule effective every year.
    if (t.equals(lex("year.anyYear")))
      schedule.setAlwaysEffective(true);
    else
    {
      // Typed text that is not a number is ignored like an empty entry, before the schedule is
      // touched.
      int year;
      try { year = Integer.parseInt(t); } catch (NumberFormatException e) { return; }
      // Always-effective is cleared first, so a typed year replaces "any year" instead of being
      // ignored.
      if (schedule.getAlwaysEffective())
        schedule.setAlwaysEffective(false);
      schedule.setYear(year);
    }
    fireModified(null);
  }

  public void select(int i)
  {
    // -1 stands for any year; other values are shown as the year number.
    if (i == -1)
      yearBox.setText(lex("year.anyYear"));
    else
      yearBox.setText(String.valueOf(i));

  }

  public void setReadonly(boolean b)
  {
    super.setReadonly(b);
    yearBox.setEnabled(!b);
  }

/*-
  Methods
-*/

  public void load(BYearSchedule schedule)
  {
    this.schedule = schedule;

    if (schedule.getAlwaysEffective())
      yearBox.setText(lex("year.anyYear"));
    else
      yearBox.setText(String.valueOf(schedule.getYear()));

    // Enabled state follows the read-only flag at the time of loading.
    yearBox.setEnabled(!isReadonly());
  }

  public BYearEd()
  {
    BList list = yearBox.getList();
    {
      list.addItem(lex("year.anyYear"));
      // With current year y, the list holds y through y + 9, ten entries after "any year".
      int y = Clock.time().getYear();
      int max = y + 10;
      for (int i=y; i<max; ++i)
        list.addItem(String.valueOf(i));
    }
    linkTo(yearBox, BTextDropDown.valueModified, yearModified);

    setContent(yearBox);
  }

/*-
  Type
-*/
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BYearEd.class);
}
