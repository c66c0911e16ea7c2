/*
 * Edits a date range schedule as two range-mode date editors, start and end, separated by a
 * "through" label. A modified event from either editor is passed on as this widget's own. The two
 * editors point at each other, so the calendar of either opens at the year and month set in the
 * other's schedule. load hands the schedule's start and end dates to the two editors.
 */
package com.tridium.schedule.ui;

import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;

/**
 * User interface for date range schedules.
 */
public class BDateRangeEd
    extends BAbstractScheduleWidget
{

////////////////////////////////////////////////////////////////
//Factory
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BDateRangeEd.class);

  public Type getType() {
    return TYPE;
  }

////////////////////////////////////////////////////////////////
//Initialization
////////////////////////////////////////////////////////////////

  public BDateRangeEd() {
    // The no-argument constructor uses the vertical layout.
    this(true);
  }

  public BDateRangeEd(boolean vertical) {
    this.vertical = vertical;
    start = new BDateEd(true);
    start.setReadonly(isReadonly());
    end = new BDateEd(true);
    end.setReadonly(isReadonly());
    // Cross-linking lets each editor's calendar button start from the other's year and month.
    start.otherRange = end;
    end.otherRange = start;

    linkTo(start, BDateEd.modified, modified);
    linkTo(end, BDateEd.modified, modified);

    BGridPane p;
    // Vertical stacks start, label and end in a single column; otherwise three columns put them in
    // one row.
    if (vertical) {
      p = new BGridPane(1);
    }
    else {
      p = new BGridPane(3);
    }

    p.setColumnAlign(BHalign.center);
    p.add(null, start);
    p.add(null, new BLabel(lex("daterange.through")));
    p.add(null, end);
    setContent(p);
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  public void load(BDateRangeSchedule schedule)
  {
    this.schedule = schedule;
    start.load(schedule.getStart());
    end.load(schedule.getEnd());
  }

  public void setReadonly(boolean v)
  {
    super.setReadonly(v);
    start.setReadonly(v);
    end.setReadonly(v);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BDateRangeSchedule schedule;
  boolean vertical;
  BDateEd start;
  BDateEd end;

}
