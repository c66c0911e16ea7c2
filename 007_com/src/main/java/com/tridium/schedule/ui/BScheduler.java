/*
 * Builds a tabbed editor for one weekly schedule with four tabs: weekly day editor, special
 * events, properties (effective period, default output, facets, cleanup flag) and summary, plus
 * save and refresh buttons underneath. The constructor links each child editor's modified event to
 * one of the actions below. Every do-handler except the tab one ends in doScheduleModified, which
 * refreshes the summary and marks the view modified. doLoadValue must run before the handlers,
 * since they use weekSched. doSaveValue lets a read-only view still save special events when the
 * operator may write them.
 */
package com.tridium.schedule.ui;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCompositeSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BAlign;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BScheduler
  extends BAbstractScheduleView
{

  /**
   * Each action is fired through the links made in the constructor and handled by the do-method of
   * the same name.
   */
  public static final Action scheduleModified = newAction(0, null);
  public static final Action cleanupModified = newAction(0, null);
  public static final Action effectivePeriodModified = newAction(0, null);
  public static final Action facetsModified = newAction(0, null);
  public static final Action outModified = newAction(0, null);
  public static final Action tabSelectionModified = newAction(0, null);

  ///////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////

  public BScheduler()
  {
    tp.setTabPlacement(BAlign.bottom);

    dayEd = new BDayEd(false);
    tp.addPane(new BLabel(Utils.imgSchedule, lex("scheduler.weeklySchedule")),
      new BBorderPane(dayEd, 10, 10, 10, 10));

    specialEvents = new BCompositeEd(true);
    tp.addPane(new BLabel(Utils.imgCalendar, lex("scheduler.specialEvents")),
      new BBorderPane(specialEvents, 10, 10, 10, 10));

    defOut = new BStatusValueEd();
    wbFacets = BWbFieldEditor.makeFor(BFacets.NULL);
    wbCleanup = BWbFieldEditor.makeFor(BBoolean.DEFAULT);

    BGridPane grid = new BGridPane(2);
    grid.setHalign(BHalign.left);
    grid.setValign(BValign.top);

    grid.add(null, new BLabel(lex("scheduler.defaultOutput")));
    grid.add(null, defOut);
    grid.add(null, new BLabel(lex("scheduler.facets")));
    grid.add(null, wbFacets);
    grid.add(null, new BLabel(lex("scheduler.cleanupSpecialEvents")));
    grid.add(null, wbCleanup);

    BEdgePane argh = new BEdgePane();
    BBorderPane bp = new BBorderPane(argh);
    bp.setLabel(new BLabel(lex("scheduler.effectivePeriod")));
    bp.setBorder(BBorder.groove);
    calendar = new BCalendarWidget(false);
    argh.setTop(calendar);

    dateRange = new BDateRangeEd(true);
    argh.setCenter(dateRange);

    BEdgePane argh2 = new BEdgePane();
    argh2.setTop(new BBorderPane(bp, 0, 0, 10, 0));
    argh2.setCenter(grid);
    tp.addPane(new BLabel(Utils.imgProps, lex("scheduler.properties")),
      new BBorderPane(argh2, 10, 10, 10, 10));

    summary = new BSummary();
    tp.addPane(new BLabel(Utils.imgClock, lex("summary")),
      new BBorderPane(summary, 10, 10, 10, 10));

    BEdgePane bep = new BEdgePane();
    bep.setCenter(new BBorderPane(tp, 0, 0, 10, 0));

    grid = new BGridPane(2);
    grid.setRowAlign(BValign.fill);
    grid.setColumnAlign(BHalign.fill);
    grid.setUniformColumnWidth(true);
    grid.setUniformRowHeight(true);
    grid.add(null, makeSaveBtn());
    grid.add(null, makeRefreshBtn());
    bep.setBottom(grid);

    // link everyone
    linkTo(dayEd,         BDayEd.modified,                   scheduleModified);
    // Edits in the weekly editor and in the special-events editor both lead to the same
    // scheduleModified handling.
    linkTo(specialEvents, BCompositeEd.modified,             scheduleModified);
    linkTo(defOut,        BStatusValueEd.modified,           outModified);
    linkTo(wbFacets,      BWbFieldEditor.pluginModified,     facetsModified);
    linkTo(wbCleanup,     BWbFieldEditor.pluginModified,     cleanupModified);
    linkTo(dateRange,     BDateRangeEd.modified,             effectivePeriodModified);
    // Tab changes are linked too, so doTabSelectionModified can remember the selected tab for the
    // next instance.
    linkTo(tp,            BTabbedPane.selectionModified,     tabSelectionModified);

    setContent(bep);

    // reselect the tab that was last shown
    BLabelPane labelPane = (BLabelPane) tp.get(tabName);
    // tabName is static, so it carries the last selected tab across instances of this view; a name
    // with no matching pane leaves the default selection.
    if (labelPane != null) tp.selectLabelPane(labelPane);
  }

  public void scheduleModified()       { invoke(scheduleModified, null, null); }
  public void cleanupModified()        { invoke(cleanupModified, null, null); }
  public void effectivePeriodModified(){ invoke(effectivePeriodModified, null, null); }
  public void facetsModified()         { invoke(facetsModified, null, null); }
  public void outModified()            { invoke(outModified, null, null); }
  public void tabSelectionModified()   { invoke(tabSelectionModified, null, null); }

  public Type getType() { return TYPE; }


  /**
   * Writes the cleanup editor's boolean straight into the loaded schedule's cleanupExpiredEvents
   * property; a checked exception from saveValue is rethrown unchecked.
   */
  public void doCleanupModified()
  {
    try
    {
      weekSched.set(BControlSchedule.cleanupExpiredEvents, (BValue) wbCleanup.saveValue());
      scheduleModified();
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void doEffectivePeriodModified()
  {
    // Points the calendar at the schedule's effective range, the same object dateRange was loaded
    // with.
    calendar.setSchedule(weekSched.getEffective());
    scheduleModified();
  }

  public void doFacetsModified()
  {
    try
    {
      // The new facets go into the schedule first, then the default-output editor is reloaded so
      // it formats and edits with them.
      BFacets fs = (BFacets) wbFacets.saveValue();
      weekSched.setFacets(fs);
      defOut.load(weekSched.getDefaultOutput(), weekSched.getFacets());
      scheduleModified();

      // swap the content out and back in to force a re-layout
      BWidget w1 = getContent();
      setContent(new BLabel());
      setContent(w1);
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void doOutModified() { scheduleModified(); }

  public void doScheduleModified()
  {
    // Recomputes the summary tab and flags the view as modified, which is what enables saving.
    summary.scheduleModified();
    setModified();
  }

  public void doTabSelectionModified()
  {
    // Stores the selected pane's name in the static tabName that the constructor reads back.
    if ((tp != null) && (tp.getSelectedLabelPane() != null))
      tabName = tp.getSelectedLabelPane().getName();
  }

  /**
   * Special events count as writable when the whole view is writable, or else when the operator
   * has write permission on the special-events component in the given context.
   */
  private final boolean getSpecialEventsWritable(Context cx)
  {
    boolean retVal = false;

    if (!readonly() || ((BWeeklySchedule)getCurrentValue()).getSpecialEvents().getPermissions(cx).hasOperatorWrite())
      retVal = true;

    return retVal ;

  }

  /**
   * In a read-only view the save button is still enabled when special events are writable.
   */
  public void doEnableSave()
  {
    if (!readonly() || getSpecialEventsWritable(context))
      if (btnSave != null)
        btnSave.setEnabled(true);
  }

  protected void doLoadValue(BObject o, Context cx) throws Exception
  {
    super.doLoadValue(o, cx);

    // In read-only mode the current component is leased with depth 2 before its values and
    // permissions are read.
    if (readonly()) ((BComponent)getCurrentValue()).lease(2);

    // schedule comes from the superclass load; this view assumes it is a weekly schedule.
    weekSched = (BWeeklySchedule)schedule;

    // these guys depend on readonly state
    boolean b = readonly();
    dayEd.setWeekSchedule(schedule, weekSched.getWeek());
    dayEd.setReadonly(b);

    specialEvents.absSched = schedule;
    specialEvents.schedule = weekSched.getSpecialEvents();
    // Special events stay editable in a read-only view when the operator may write them.
    specialEvents.setReadonly(!getSpecialEventsWritable(cx));
    specialEvents.selected();

    defOut.load(weekSched.getDefaultOutput(), weekSched.getFacets());
    wbFacets.loadValue(weekSched.getFacets());
    wbCleanup.loadValue(weekSched.get(BWeeklySchedule.cleanupExpiredEvents));
    calendar.schedule = weekSched.getEffective();
    dateRange.load(weekSched.getEffective());

    defOut.setReadonly(b);
    wbFacets.setReadonly(b);
    wbCleanup.setReadonly(b);
    dateRange.setReadonly(b);

    summary.setSchedule(weekSched);
    summary.setContext(cx);
    summary.scheduleModified();
  }

  /**
   * A writable view saves normally through the superclass; the branch below covers a read-only
   * view only.
   */
  protected BObject doSaveValue(final BObject schedule, final Context cx)
  {
    if (!readonly()) return super.doSaveValue(schedule, cx);

    ((BComponent)getCurrentValue()).lease(2);

    // a read-only schedule may still allow operators to edit special events
    if (getSpecialEventsWritable(cx))
    {

      if (btnSave != null)
        btnSave.setEnabled(false);

      BAbstractSchedule src = (BAbstractSchedule) schedule;
      src.lease(10);
      BCompositeSchedule targ = ((BWeeklySchedule)src).getSpecialEvents();
      BCompositeSchedule edSched = specialEvents.schedule;
  
      // The special events are copied only when their content differs or their children are in a
      // different order, so an unchanged schedule is not rewritten.
      if(!targ.equivalent(edSched) || !sameDynamicPropOrder(targ, edSched))
      {
          targ.copyFrom(edSched, cx);
      }
   
      return src;
    }

    // Read-only with no special-events write permission: the schedule is returned untouched.
    return schedule ;

  }

  /**
   * Compares dynamic property names position by position over the target's length, e.g. target [a,
   * b] against edited [b, a] fails at index 0 and returns false.
   */
  private final boolean sameDynamicPropOrder(BCompositeSchedule targ, BCompositeSchedule edSched)
  {
    Property[] targProps = targ.getDynamicPropertiesArray();
    Property[] edProps = edSched.getDynamicPropertiesArray();

    for(int i=0; i<targProps.length; i++)
    {
      if(!targProps[i].getName().equals(edProps[i].getName()))
      {
        return false;
      }
    }
    return true;
  }


  /////////////////////////////////////////////////////////////////
  // fields
  /////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BScheduler.class);
  private static String tabName = "";

  BTabbedPane        tp = new BTabbedPane();
  BDayEd             dayEd;
  BCompositeEd       specialEvents;
  BStatusValueEd      defOut;
  BWbFieldEditor      wbFacets;
  BWbFieldEditor      wbCleanup;
  BCalendarWidget    calendar;
  BDateRangeEd       dateRange;
  BSummary           summary;
  /**
   * Set only by doLoadValue; the modified handlers dereference it.
   */
  BWeeklySchedule    weekSched;
}
