/*
 * Edits one day schedule or a full week, showing one slider per day in a lattice row, time labels
 * on the left and a time schedule editor underneath. The constructor chooses between the
 * single-slider and seven-slider layouts. setDaySchedule or setWeekSchedule must then fill the
 * matching sliders before any slider event is handled. Each slider's clear, fill, modify, drag,
 * remove and select events are linked to this widget's actions, whose do methods update the
 * sliders, track the selected slider and reload the time editor. Edits made in the time editor
 * flow back into the selected slider's schedule, and every change ends in fireModified.
 */
package com.tridium.schedule.ui;

import javax.baja.gx.BInsets;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BWeekSchedule;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;

/**
 * BDayEd is a component for editing day schedules.
 *
 */
public class BDayEd
  extends BAbstractScheduleWidget
  implements BDaySlider.Clipboard
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public void clearWeek() { invoke(clearWeek, null, null); }
  public static final Action clearWeek = newAction(0, null);
  
  public void fillWeek(BDaySchedule schedule) { invoke(fillWeek, schedule, null); }
  public static final Action fillWeek = newAction(0, new BDaySchedule(), null);
  
  public void sliderDragged() { invoke(sliderDragged, null, null); }
  public static final Action sliderDragged = newAction(0, null);
  
  public void sliderRemoved() { invoke(sliderRemoved, null, null); }
  public static final Action sliderRemoved = newAction(0, null);
  
  public void sliderModified() { invoke(sliderModified, null, null); }
  public static final Action sliderModified = newAction(0, null);
  
  public void sliderSelected(BDaySlider slider) { invoke(sliderSelected, slider, null); }
  public static final Action sliderSelected = newAction(0, new BDaySlider(), null);
  
  public void tedModified() { invoke(tedModified, null, null); }
  public static final Action tedModified = newAction(0, null);
  
//+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDayEd.class);

////////////////////////////////////////////////////////////////
// Slider callbacks
////////////////////////////////////////////////////////////////

  public void doClearWeek()
  {
    // Counts down over the loaded schedules rather than the slider array, so week mode clears
    // seven days and day mode clears only the single slider.
    for(int i=schedules.length; --i>=0;)
      sliders[i].clearDay();
    sliderContainer.repaint();
    fireModified(null);
  }

  public void doFillWeek(BDaySchedule newSchedule)
  {
    // Weekend days are recognised by comparing slider labels with these short display tags, the
    // same ones setWeekSchedule stores, both fetched with a null context.
    String saturday = BWeekday.saturday.getShortDisplayTag(null);
    String sunday   = BWeekday.sunday.getShortDisplayTag(null);
    
    // For example, filling from Monday's schedule in week mode copies it into Tuesday to Friday
    // and leaves Monday, Saturday and Sunday as they were.
    for(int i=schedules.length; --i>=0;)
    {
      // leave the source and skip saturday and sunday unless single slider
      if ((schedules[i] == newSchedule) ||
         (scheduleLabels[i].equals(saturday)) ||
         (scheduleLabels[i].equals(sunday))) continue;
      
      sliders[i].clearDay();
      sliders[i].copy(newSchedule);               
    }
    sliderContainer.repaint();
    fireModified(null);
  }
  
  public void doSliderDragged()
  {
    // A drag only refreshes what the time editor shows; unlike a modify it fires no modified
    // event.
    ted.reload();
  }
  
  public void doSliderRemoved()
  {
    // A removal locks the time editor until another selection reloads it, and is reported as a
    // change.
    ted.setReadonly(true);
    fireModified(null);
  }
  
  public void doSliderModified()
  {
    ted.reload();
    fireModified(null);
  }
  
  public void doSliderSelected(BDaySlider slider)
  {
    // highlight slider
    if ((current) != null && (current != slider)) 
      current.deselect();
    current = slider;
    
    // With nothing selected the editor is just locked; otherwise it follows this widget's readonly
    // state and is loaded with the entry and the bounds from selectedEarliestStart and
    // selectedLatestFinish.
    if (current.getSelectedSchedule() == null) 
       ted.setReadonly(true);
    else
    {
      // show sub-schedule in time schedule editor
      ted.setReadonly(isReadonly());
      ted.load(current.getSelectedSchedule(), 
                     current.selectedEarliestStart(), 
                     current.selectedLatestFinish());                     
      ted.relayout();
    }

  }  
  
  public void doTedModified()
  {
    // Needs current to be set by an earlier selection; the effective value is remembered so later
    // prototypes from newEffectiveValue start from it.
    current.updateSelectedSchedule();           
    lastEffectiveValue = current.getSelectedSchedule().getEffectiveValue();
    fireModified(null);                
  }

////////////////////////////////////////////////////////////////
// Clip Board
////////////////////////////////////////////////////////////////

  public BDaySchedule get() { return clipboard; }
  
  /**
   * Builds the prototype value for the time editor: a copy of the last edited effective value if
   * there is one, otherwise a copy of the default output altered to differ from it.
   */
  public BStatusValue newEffectiveValue()
  {
    BStatusValue newOut;
    if (lastEffectiveValue != null)
    { 
      newOut = (BStatusValue) lastEffectiveValue.newCopy(true);
    }
    else
    {
      getView();
      newOut = (BStatusValue) defaultValue.newCopy(true);
      
      // toggle to cause effective changed next time
      if (newOut instanceof BStatusBoolean)
      {
        BStatusBoolean sb = (BStatusBoolean)newOut;
        sb.setValue(!sb.getValue());
      }

      // toggle status null to force effective changed event
      BStatus st = newOut.getStatus();
      // A null status on the copied default has its null flag cleared for the same reason.
      if (st.isNull())
      {
        newOut.setStatus(BStatus.makeNull(st, false));
      }
    }
    return newOut;
  }
    
  public void set(BDaySchedule schedule) { clipboard = schedule; }  
  
////////////////////////////////////////////////////////////////
// Pane Configuration
////////////////////////////////////////////////////////////////

  public void setDaySchedule(BAbstractSchedule sched, BDaySchedule dayTime)
  {  
    // The default output comes from the schedule's defaultOutput slot and is handed to each slider
    // with its day.
    defaultValue = (BStatusValue) sched.get("defaultOutput");

    // Day mode keeps one-element arrays with an empty label, which never equals a weekend tag in
    // doFillWeek.
    schedules = new BDaySchedule[]{dayTime};
    scheduleLabels = new String[]{""};
    sliders[DAY].load(schedules[0], defaultValue);
    sliders[DAY].relayout();

    // Facets are read from the root schedule, not from sched itself.
    BFacets facets = (BFacets) sched.getRootSchedule().get("facets");
    ted.loadProto(newEffectiveValue(), facets);
    // The editor stays locked until a slider entry is selected.
    ted.setReadonly(true);
    
  }

  public void setWeekSchedule(BAbstractSchedule sched, BWeekSchedule weekTime)
  {  
    defaultValue = (BStatusValue) sched.get("defaultOutput");
    // Index i of the day schedules is paired with index i of the weekday list, so both must come
    // back in the same order.
    BDailySchedule[] ordered = weekTime.schedulesInOrder(null);
    BWeekday[] den = BWeekSchedule.daysInOrder(null);

    // Needs the seven-slider layout from BDayEd(false), since sliders and sliderHeaders are
    // indexed up to 6.
    schedules = new BDaySchedule[7];
    scheduleLabels = new String[7];
    for(int i=0; i<7; ++i)
    {
      // load day schedule
      schedules[i] = ordered[i].getDay();      
      
      // load name
      scheduleLabels[i] = den[i].getShortDisplayTag(null);
      
      // update slider
      sliders[i].load(schedules[i], defaultValue);
      sliders[i].relayout();
      sliderHeaders[i].setText(scheduleLabels[i]);
      sliderHeaders[i].relayout();
    }

    BFacets facets = (BFacets) weekTime.getRootSchedule().get("facets");
    ted.loadProto(newEffectiveValue(), facets);
    ted.setReadonly(true);
  }

  /**
   * Also locks or unlocks every slider; the time editor only becomes editable when a selection
   * arrives.
   */
  public void setReadonly(boolean val)
  {
    super.setReadonly(val);
    for(int i=0; i<sliders.length; ++i) 
      sliders[i].setReadonly(val);          
  }  
  
  /**
   * Each slider is padded, bordered and put in the next free lattice cell, and its six events are
   * linked to this widget's actions.
   */
  private final void addSlider(BDaySlider slider, BLabel header, int left)
  {
    BBorderPane slPane = new BBorderPane(slider);
    slPane.setPadding(BInsets.DEFAULT);
    slPane.setBorder(BBorder.DEFAULT);
    sliderContainer.add(makeColumn(header, slPane, left));
    linkTo(slider, BDaySlider.clearWeek,   clearWeek);
    linkTo(slider, BDaySlider.fillWeek,    fillWeek);
    linkTo(slider, BDaySlider.modified,    sliderModified);
    linkTo(slider, BDaySlider.schDragged,  sliderDragged);
    linkTo(slider, BDaySlider.schRemoved,  sliderRemoved);
    linkTo(slider, BDaySlider.schSelected, sliderSelected);

  }
  /**
   * One column: an optional header on top, the slider in the centre and left units of empty space
   * on its left side.
   */
  private final BWidget makeColumn(BLabel label, BWidget slider, int left)
  {
    BEdgePane colPane = new BEdgePane();
    if (label != null)
       colPane.setTop(label);
    colPane.setCenter(slider);       
    return new BBorderPane(colPane, 0d, 0d, 0d, left);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BDayEd(boolean single)
  {
    // Columns and rows are set before any slider is added, because add places each column in the
    // next free cell and the default one-by-one lattice would hold only the first.
    if (!single)  
    {
      sliderContainer.cols = 7;
      sliderContainer.rows = 1;
      sliders = new BDaySlider[7];
      sliderHeaders = new BLabel[7];
      
      for(int i = 0; i < sliders.length; ++i)
      {
        sliders[i] = new BDaySlider(this, true);
        sliderHeaders[i] = new BLabel();
        
        // pad left edge of every slider except the first one
        addSlider(sliders[i], sliderHeaders[i], i==0? 0: 5);
      }
    }
    else
    {
      // Single mode keeps the one-by-one lattice and adds no header, so sliderHeaders stays null.
      sliders = new BDaySlider[1];
      sliders[0] = new BDaySlider(this, false);
      addSlider(sliders[0], null, 0);
    }
 
    BEdgePane ep = new BEdgePane();
    ep.setCenter(sliderContainer);

    // sliderLabels
    BEdgePane lp = new BEdgePane();
    // A blank label takes the top slot, matching the header row above the sliders.
    lp.setTop(new BLabel(" "));
    // The time labels are built from the first slider, which exists in both modes.
    lp.setCenter(new BSliderLabels(sliders[0], 10d, 5));

    ep.setLeft(new BBorderPane(lp, 0d, 0d, 0d, 0d));

    // The time editor sits below the sliders with 10 units of top padding; its modified event
    // drives doTedModified.
    ted = new BTimeScheduleEd();
    ep.setBottom(new BBorderPane(ted, 10d, 0d, 0d, 0d));
    
    linkTo(ted, BTimeScheduleEd.modified, tedModified);
    setContent(ep);            
  }

  BLatticePane sliderContainer     = new BLatticePane();
  /**
   * Null in single mode.
   */
  BLabel[] sliderHeaders;
  BDaySlider[] sliders;
  
  BTimeScheduleEd ted;
  BDaySchedule[] schedules; 
  /**
   * Set and read through the Clipboard methods set and get.
   */
  BDaySchedule clipboard;
  String[] scheduleLabels;
  
  /**
   * Default output of the loaded schedule, used by newEffectiveValue until something has been
   * edited.
   */
  BStatusValue defaultValue; 
  /**
   * Null until the first time editor change; from then on the source of new prototypes.
   */
  BStatusValue lastEffectiveValue; 

  /**
   * Slider whose entry is shown in the time editor; null until the first selection.
   */
  BDaySlider current;

  /**
   * Index of the only slider used by setDaySchedule.
   */
  private static final int DAY = 0;
}
