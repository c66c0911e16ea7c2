/*
 * Workbench view for a trigger schedule: a BCompositeEd for its dates in the centre, a grooved
 * BTriggerDayWidget for its trigger times on the right, and save and refresh buttons below.
 * doLoadValue lets the superclass store the schedule first, then gives the dates and times
 * subschedules to the two editors and loads them. Modified events from either editor are linked to
 * setModified.
 */
package com.tridium.schedule.ui;

import javax.baja.schedule.BTriggerSchedule;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

public class BTriggerScheduler extends BAbstractScheduleView
{

/*-
  Constructor
-*/

  public BTriggerScheduler()
  {
    BEdgePane main = new BEdgePane();
    main.setCenter(compEd);
    BBorderPane bp = new BBorderPane(trigDay);
    bp.setBorder(BBorder.groove);
    main.setRight(bp);

    BGridPane mainGrid = new BGridPane(2);   // two
    mainGrid.setRowAlign(BValign.fill);
    mainGrid.setColumnAlign(BHalign.fill);
    mainGrid.setUniformColumnWidth(true);
    mainGrid.setUniformRowHeight(true);

    mainGrid.add(null, makeSaveBtn());
    mainGrid.add(null, makeRefreshBtn());
    BBorderPane btnPane = new BBorderPane(mainGrid);
    main.setBottom(btnPane);

    setContent(main);

    // Edits in either editor mark the whole view modified.
    linkTo(compEd, BCompositeEd.modified, setModified);
    linkTo(trigDay, BTriggerDayWidget.modified, setModified);
  }

  protected void doLoadValue(BObject schedule, Context cx)
    throws Exception
  {
    super.doLoadValue(schedule, cx);
    // this.schedule is set by super.doLoadValue, so that call must come first; the cast accepts
    // only trigger schedules.
    BTriggerSchedule trigSched = (BTriggerSchedule)this.schedule;
    boolean readonly = readonly();

    // Each editor's schedule field is assigned before selected or loadList runs, because those
    // calls read it to fill the display.
    compEd.schedule = trigSched.getDates();
    compEd.setReadonly(readonly);
    compEd.selected();

    trigDay.schedule = trigSched.getTimes();
    trigDay.setReadonly(readonly);
    trigDay.loadList(cx);
  }



/*-
  BTriggerScheduler
-*/

  BCompositeEd compEd = new BCompositeEd(false);
  /**
   * Both editors are built by field initializers, which run before the constructor body that
   * places and links them.
   */
  BTriggerDayWidget trigDay = new BTriggerDayWidget();

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BTriggerScheduler.class);
}
