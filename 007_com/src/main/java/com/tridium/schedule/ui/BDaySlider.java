/*
 * Implements an editable vertical strip for one day of a schedule. Each BTimeSchedule child of the
 * loaded BDaySchedule is shown as a Range: a node in a doubly linked list kept in start order,
 * drawn as a band. A band's position comes from its time of day, converted to units (48 by
 * default, so one unit is 30 minutes) and then to the pixel rows that doLayout computes. load or
 * copy builds the list from the schedule, and add, remove and the drag code keep the list and the
 * schedule's children in step, writing band edits back as start and finish times. Mouse input
 * flows through processMouseEvent, startDrag and handleDrag, while keys and a popup menu drive
 * commands built on clearDay, copy and add. Changes are reported through fireModified and the five
 * topics, and a caller-supplied Clipboard carries day copies and new values.
 */
package com.tridium.schedule.ui;

import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.WidgetTheme;

import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;

public class BDaySlider extends BAbstractScheduleWidget
{
  /**
   * clearWeek and fillWeek are fired by the week menu commands. schDragged is fired by each drag
   * step that changes a band, schRemoved by remove, and schSelected by select with this slider as
   * the value.
   */
  public  static final Topic clearWeek  = newTopic(0, null);
  public  static final Topic fillWeek   = newTopic(0, null);
  public  static final Topic schDragged = newTopic(0, null);
  public  static final Topic schRemoved = newTopic(0, null);
  public  static final Topic schSelected = newTopic(0, null);
  public  void fireClearWeek(BValue scheduleValue) { fire(clearWeek, scheduleValue, null); }
  public  void fireFillWeek(BDaySchedule daySchedule) { fire(fillWeek, daySchedule, null); }
  public  void fireSchDragged(BValue scheduleValue) { fire(schDragged, scheduleValue, null); }
  public  void fireSchRemoved(BValue scheduleValue) { fire(schRemoved, scheduleValue, null); }
  public  void fireSchSelected(BDaySlider daySlider) { fire(schSelected, daySlider, null); }
////////////////////////////////////////////////////////////////
//  Range
////////////////////////////////////////////////////////////////
  
    public class Range
    {
      /**
       * Builds a band whose unit positions are already known, as from load or from add with units.
       * The schedule's times must already be set, because the range units are derived from them.
       */
      Range(BDaySlider slider, BTimeSchedule s, int startUnit, int finishUnit)
      {
        this.slider = slider;
        sch         = s;
        start       = startUnit;
        finish      = finishUnit;
        
        updateRangeUnits();
        updateColors();
      }
    
      /**
       * Builds a band from a schedule whose times are set but whose units are not, rounding its
       * times to the nearest unit.
       */
      Range(BDaySlider slider, BTimeSchedule sch)
      {
        this.slider = slider;
        this.sch    = sch;
        
        updateUnits();
        updateColors();
      }
    
      final double finishY()
      {
        return slider.unitToY(finish);
      }

      public int getFinish()
      {
        return finish;
      }
    
      public ScheduleColors getColors()
      {
        return colors;
      }
    
      public BDaySlider getSlider() { return slider; }

      public Object getValue()
      {
        return sch.getEffectiveValue();
      }
    
      final double height()
      {
        // Never less than one pixel, so a band whose start and finish map to the same row still
        // paints as a visible strip.
        return Math.max(slider.unitToY(finish) - slider.unitToY(start), 1.0);
      }

      public int getStart()
      {
        return start;
      }

      final double startY()
      {
        return slider.unitToY(start);
      }
    
      final void updateFinishTime()
      {
        // Writes the dragged finish unit back as a time of day. For example, unit 20 gives 20 ×
        // 1,800,000 = 36,000,000 ms, which is 10:00. Only the rounded range units are then
        // recomputed; the unit field keeps the value the drag set.
        sch.setFinish(BTime.make(BRelTime.make(owner.unitToMillis(finish, false))));
        updateRangeUnits();
      }
    
      final void updateStartTime()
      {
        sch.setStart(BTime.make(BRelTime.make(owner.unitToMillis(start, true))));
        updateRangeUnits();
      }

      final void updateUnits()
      {
        // Midnight is read as 0 for a start and as units for a finish, so a band ending at 00:00
        // reaches the bottom of the day.
        start  = owner.millisToUnit(sch.getStart().getTimeOfDayMillis(), true);
        finish = owner.millisToUnit(sch.getFinish().getTimeOfDayMillis(), false);

        updateRangeUnits();
      }

      final void updateRangeUnits()
      {
        // Range units act as a floor for the start and a ceiling for the finish, and neighbours
        // use them as drag limits. For example, a finish at 01:15 is 2.5 units and gives
        // finishRange 3; the same time as a start would give 2.
        startRange  = owner.millisToRangeUnit(sch.getStart().getTimeOfDayMillis(), true);
        finishRange = owner.millisToRangeUnit(sch.getFinish().getTimeOfDayMillis(), false);
      }

      void updateColors()
      {
        colors = new ScheduleColors(sch.getEffectiveValue());
      }
    
      BTimeSchedule sch;
      BDaySlider    slider;
    
      /**
       * Neighbours in start order: prev is null for the head and next is null for the tail. They
       * are linked and unlinked only by the slider's add and remove.
       */
      Range         next;
      Range         prev;
    
      private int   start;
      private int   finish;
      /**
       * Floor and ceiling units of the schedule's times, refreshed whenever times are written.
       * startDrag and the drag-create check use them as limits.
       */
      int           startRange;
      int           finishRange;
      private ScheduleColors colors;

      final BDaySlider owner = BDaySlider.this;
  }
////////////////////////////////////////////////////////////////
//  Clipboard
////////////////////////////////////////////////////////////////
  
  public interface Clipboard
  {
    /**
     * Shares one copied day between sliders and supplies the value for each newly created band.
     * Without a clipboard, copy and paste change no data and new values come from the default
     * value.
     */
    public BDaySchedule get();

    public void set(BDaySchedule d);

    public BStatusValue newEffectiveValue();
  }
////////////////////////////////////////////////////////////////
//  Commands
////////////////////////////////////////////////////////////////
  
  private class CmdDelete
    extends Command
  {
    /**
     * Deletes the band that popup selected under the pointer; the menu offers it only when the
     * right-click hit a band.
     */
    CmdDelete()
    {
      super(BDaySlider.this, lex("day.delete"));
    }
  
    public CommandArtifact doInvoke()
    {
      owner.remove(owner.selected);
      owner.repaint();
      
      return null;
    }

    final BDaySlider owner = BDaySlider.this;
  }

  private class CmdPaste
    extends Command
  {
    CmdPaste()
    {
      super(BDaySlider.this, lex("day.paste_day"));
    }
  
    public CommandArtifact doInvoke()
    {
      // Replaces every band with copies of the clipboard day. popup offers this only when the
      // clipboard holds a day other than the loaded one.
      if (owner.clipboard != null)
      {
        owner.clearDay();
        owner.copy(owner.clipboard.get());
      }
      owner.repaint();
      owner.fireModified(null);
      return null;
    }

    final BDaySlider owner = BDaySlider.this;
  }

  private class CmdAllDay
    extends Command
  {
    CmdAllDay()
    {
      super(BDaySlider.this, lex("day.all_day"));
    }
  
    public CommandArtifact doInvoke()
    {
      // Replaces the whole day with one band from unit 0 to units, midnight to midnight, holding a
      // fresh value from newEffectiveValue, and selects it.
      owner.clearDay();
      owner.select(owner.add(owner.newEffectiveValue(), 0, owner.units));
      owner.fireModified(null);
      return null;
    }

    final BDaySlider owner = BDaySlider.this;
  }

  private class CmdFill
    extends Command
  {
    CmdFill()
    {
      super(BDaySlider.this, lex("day.apply_weekdays"));
    }
  
    public CommandArtifact doInvoke()
    {
      // Only fires fillWeek with the loaded day schedule; the slider itself does not change.
      owner.fireFillWeek(owner.schedule);
      return null;
    }

    final BDaySlider owner = BDaySlider.this;
  }

  private class CmdCopy
    extends Command
  {
    CmdCopy()
    {
      super(BDaySlider.this, lex("day.copy_day"));
    }
  
    public CommandArtifact doInvoke()
    {
      if (owner.clipboard != null)
      {
        // Stores a copy rather than the loaded schedule itself. popup compares the clipboard day
        // with this schedule by identity when deciding whether to offer paste.
        owner.clipboard.set((BDaySchedule)owner.schedule.newCopy(true));
      }
      return null;
    }

    final BDaySlider owner = BDaySlider.this;
  }

  private class CmdClear
    extends Command
  {
    CmdClear()
    {
      super(BDaySlider.this, lex("day.clear_day"));
    }
  
    public CommandArtifact doInvoke()
    {
      owner.clearDay();
      owner.repaint();
      return null;
    }

    final BDaySlider owner = BDaySlider.this;
  }

  private class CmdClearWeek
    extends Command
  {
    CmdClearWeek()
    {
      super(BDaySlider.this, lex("day.clear_week"));
    }
  
    public CommandArtifact doInvoke()
    {
      // Fires clearWeek with a null value; nothing in this slider changes.
      owner.fireClearWeek(null);
      return null;
    }

    final BDaySlider owner = BDaySlider.this;
  }

  private class CmdScheduleDefaults
    extends Command
  {
    CmdScheduleDefaults()
    {
      super(BDaySlider.this, lex("day.schedule_defaults"));
    }
  
    /**
     * Fills every gap in the day with a band holding a copy of the default value and leaves
     * existing bands alone. With no bands it adds one whole-day band. For example, bands
     * 08:00–12:00 and 13:00–17:00 gain 00:00–08:00, 12:00–13:00 and 17:00–midnight.
     */
    public CommandArtifact doInvoke()
    {
      Range r = owner.first;

      if (r == null)
      {
        owner.select(owner.add(owner.defaultValue.newCopy(), 0, owner.units));
        owner.fireModified(null);
        return null;
      }

      BTime startTime, finishTime;
      Range first = null;
      // A gap before the first band gets a leading band. Because add links in start order, that
      // band becomes the head, and the scan resumes at its next, which is the old first band.
      if (r.start != 0)
      {
        startTime = BTime.make(BRelTime.make(owner.unitToMillis(0, true)));
        first = owner.add(owner.defaultValue.newCopy(), startTime, r.sch.getStart());
      }
      r = first;
      r = r==null? owner.first : r.next;

      while (r != null)
      {
        // rnext is captured before any gap band is added after r, so the loop steps over newly
        // inserted bands and checks only the original neighbours.
        Range rnext = r.next;
        if (rnext == null)
        {
          if (r.finish != owner.units)
          {
            startTime = r.sch.getFinish();
            finishTime = BTime.make(BRelTime.make(owner.unitToMillis(owner.units, false)));
            owner.add(owner.defaultValue.newCopy(), startTime, finishTime);
          }
        }
        else
        {
          // Compares times, not units, so neighbours whose times differ by less than one unit
          // still get a band between them.
          if (! r.sch.getFinish().equals(rnext.sch.getStart()))
          {
            startTime = r.sch.getFinish();
            owner.add(owner.defaultValue.newCopy(), startTime, rnext.sch.getStart());
          }
        }
        r = rnext;
      }

      owner.repaint();
      owner.fireModified(null);
      
      return null;
    }

    final BDaySlider owner = BDaySlider.this;
  }

////////////////////////////////////////////////////////////////
//  constuctor
////////////////////////////////////////////////////////////////
  private void initDefaults() {
    // With 48 units each unit is 86,400,000 / 48 = 1,800,000 ms, or 30 minutes. The guide lines
    // every 6 units therefore fall every three hours, from 03:00 to 21:00.
    units         = 48;
    unitLines     = new int [] {  6, 12, 18, 24, 30, 36, 42 };
    dragHappened  = false;
  }
  public BDaySlider()
  {
    initDefaults();
  }

  /**
   * In week mode the menu offers fill, copy and clear-week, and empty time is labelled with the
   * default value. Otherwise empty time is labelled unscheduled and the menu offers schedule
   * defaults.
   */
  public BDaySlider(Clipboard clipboard, boolean week)
  {
    initDefaults();
    this.clipboard = clipboard;
    this.week      = week;
  }
////////////////////////////////////////////////////////////////
//  Methods
////////////////////////////////////////////////////////////////
  
  public Range add(Object effectiveValue, BTime start, BTime finish)
  {
    // The band's units are derived by rounding these times, so its painted edges can sit up to
    // half a unit from the times.
    BTimeSchedule t = new BTimeSchedule();
    t.setStart(start);
    t.setFinish(finish);
    t.setEffectiveValue((BStatusValue)effectiveValue);
   schedule.add(t);
   
    Range r = new Range(this, t);
    add(r);

    return r;
  }

  public Range add(Object effectiveValue, int startUnit, int finishUnit)
  {
    // A zero-length request at unit 0 is widened to one unit (00:00–00:30 with 48 units) and
    // reported as a modification; other equal pairs pass through unchanged.
    if (startUnit == finishUnit)
    {
      if (startUnit == 0)
      {
        finishUnit++;
        fireModified(null);
      }
    }

    BTime start  = BTime.make(BRelTime.make(unitToMillis(startUnit, true)));
    BTime finish = BTime.make(BRelTime.make(unitToMillis(finishUnit, false)));
    
    BTimeSchedule t = new BTimeSchedule();
    t.setStart(start);
    t.setFinish(finish);
    t.setEffectiveValue((BStatusValue)effectiveValue);

    // The schedule child is added before the Range is linked, which keeps the list and the
    // schedule's children in step.
    schedule.add(t);

    Range r = new Range(this, t, startUnit, finishUnit);
    add(r);

    return r;
  }

  public void clearDay()
  {
    // Each pass removes the head along with its BTimeSchedule child and fires schRemoved; the loop
    // ends when the list is empty.
    while (first!=null)
    {
      remove(first);
    }
  }

  public void copy(BDaySchedule sch)
  {
    // Clears the bands, then removes any children left in the schedule, before adding copies of
    // the source's BTimeSchedule children. The source's children are copied, not moved.
    clearDay();

    // remove old schedule elements
    schedule.removeAll(null);

    Object[] a = sch.getChildren(BTimeSchedule.class);
    for (int i=0; i<a.length; i++)
    {
      BTimeSchedule t = (BTimeSchedule)a[i];
      t = (BTimeSchedule)t.newCopy(true);

      // add the copied object to the viewed schedule
      schedule.add(t);

      // create a range and add it to the slider
      Range r = new Range(this, t, millisToUnit(t.getStart().getTimeOfDayMillis(), true),
                                   millisToUnit(t.getFinish().getTimeOfDayMillis(), false));
      add(r);
    }
  }

  public void computePreferredSize()
  {
    // Preferred width is the width of five W characters in the widget font, and the preferred
    // height is three times that.
    double w = font.width("WWWWW");
    setPreferredSize(w, w*3);
  }

  public void deselect()
  {
    selected = null;
    repaint();
  }

  public void doLayout(BWidget[] kids)
  {
    // Facets are refreshed on every layout from the root schedule, so value text follows changes
    // there.
    if (schedule != null)
      facets = (BFacets)schedule.getRootSchedule().get("facets");

    // The row table is allocated once with units + 1 entries, one per unit boundary, and refilled
    // on every layout. For example, a height of 480 gives 10 px per unit, so unit 12 (06:00) is
    // row 120, and the last boundary is 479 so the bottom line stays inside the widget.
    if (unitY == null)
    {
      unitY = new int[units+1];
    }

    double h = getHeight();
    double delta = h / units;
    for (int i=0; i<units; i++)
    {
      unitY[i] = (int)Math.round(i * delta);
    }
    unitY[units] = (int)h-1;
  }

  public BTimeSchedule getSelectedSchedule() 
  { 
    if (selected == null) return null;
    return selected.sch;
  }

  public String getUnitLabel(int unit)
  {
    // Uses the finish mapping, so unit 0 is labelled as the end of the day.
    long  millis = unitToMillis(unit, false);
    BTime t = BTime.make(BRelTime.make(millis));

    return t.toString(null);
  }

  public boolean isFocusTraversable()
  {
    // The slider takes focus only when there is at least one band for tab to move through.
    return first != null;
  }

  public void load(BDaySchedule schedule, BStatusValue defaultValue)
  {
    // Binds the slider to the live day schedule, not a copy, so band edits change its
    // BTimeSchedule children directly. State from any previous day is dropped first, and no
    // repaint is requested here.
    this.schedule     = schedule;
    this.defaultValue = defaultValue;
    first             = null;
    dragging          = null;
    selected          = null;
    
    facets = (BFacets)schedule.getRootSchedule().get("facets");

    Object[] a = schedule.getChildren(BTimeSchedule.class);
    int      n = a.length;
    for (int i=0; i<n; i++)
    {
      BTimeSchedule t = (BTimeSchedule)a[i];
      Range         r = new Range(this,
                                  t,
                                  millisToUnit(t.getStart().getTimeOfDayMillis(), true),
                                  millisToUnit(t.getFinish().getTimeOfDayMillis(), false));
      add(r);
    }
  }
  
  public void keyPressed(BKeyEvent event)
  {
    // Backspace and delete remove the selected band. Tab selects the first band, then each next
    // one, and is left unconsumed at the last band or on an empty day so that focus can move on.
    if ((!isEnabled()) || (isReadonly())) return;
    int keyCode = event.getKeyCode();
    switch (keyCode)
    {
      case 8:   // backspace
      case 127: // delete
      {
        if (selected == null) return;
        event.consume();
        remove(selected);
        repaint();
        break;
      }

      case 9:   // tab
      {
        if (selected == null)
        {
          if (first != null)
          {
            select(first);
            event.consume();
          }
        }
        else
        {
          if (selected.next != null)
          {
            select(selected.next);
            event.consume();
          }
        }
        break;
      }
    }
  }

  public int millisToUnit(long millis, boolean atStart)
  {
    // Rounds a time of day to the nearest unit. For example, 01:15 is 4,500,000 / 1,800,000 = 2.5
    // units, which Math.round makes 3.
    if (millis == 0)
    {
      if (atStart) return 0;
      return units;
    }

    float m = ((float)millis / (float)(86400000 / units));
    return Math.round(m);
  }

  public int millisToRangeUnit(long millis, boolean atStart)
  {
    // Like millisToUnit, but biased by just under half a unit, so a start rounds down and a finish
    // rounds up unless the time sits exactly on a unit. 2.0 stays 2 either way, while 2.5 gives 2
    // as a start and 3 as a finish.
    if (millis == 0)
    {
      if (atStart) return 0;
      return units;
    }
    float m = (float)millis / (float)(86400000 / units);
    if (atStart)
      return Math.round(m - 0.49999f );
    else
      return Math.round(m + 0.49999f );
  }

  public void mouseDragged(BMouseEvent event)
  {
    processMouseMotionEvent(event);
  }
  
  public void mouseEntered(BMouseEvent event)
  {
    processMouseEvent(event);
  }

  public void mouseExited(BMouseEvent event)
  {
    processMouseEvent(event);
  }
  
  public void mouseMoved(BMouseEvent event)
  {
    processMouseMotionEvent(event);
  }  
  
  public void mousePressed(BMouseEvent event)
  {
    processMouseEvent(event);
  }

  public void mousePulsed(BMouseEvent event) {processMouseEvent(event); }

  public void mouseReleased(BMouseEvent event)
  {
    processMouseEvent(event);
    // handleDrag sets dragHappened, so a drag fires one modified event on release instead of one
    // per step.
    if (dragHappened == true)
    {
      dragHappened = false;
      fireModified(null);
    }
  }

  public void paint(Graphics g)
  {
    paintBackground(g);
    paintForeground(g);
  }

  public void popup(BMouseEvent event)
  {
    // Does nothing on a read-only slider. Otherwise it selects the band under the pointer and
    // builds the menu from the current state: fill, copy and clear appear only when the day has
    // child schedules.
    if (isReadonly()) return;

    BMenu menu = new BMenu();

    pressedY   = event.getY();
    Range  r   = yToRange(pressedY);
    
    if (r != null)
    {
      if (selected != r) select(r);
      menu.add(null, new CmdDelete());
    }

    Object[] kids = schedule.getChildren(BAbstractSchedule.class);
    if ((clipboard != null) && (clipboard.get() != null) &&
        (clipboard.get() != schedule))
    {
      menu.add(null, new CmdPaste());
    }

    menu.add(null, new CmdAllDay());

    if (kids.length > 0)
    {
      if (week)
      {
        menu.add(null, new CmdFill());
        menu.add(null, new CmdCopy());
      }
      menu.add(null, new CmdClear());
    }

    if (week) menu.add(null, new CmdClearWeek());
    else menu.add(null, new CmdScheduleDefaults());
    

    menu.open(this, event.getX(), event.getY());
  }
  
////////////////////////////////////////////////////////////////
//  Events
////////////////////////////////////////////////////////////////
  
  private final void processMouseEvent(BMouseEvent event)
  {
    // first check for a popup trigger...
    if (event.isPopupTrigger())
    {
      popup(event);
      return;
    }

    // normal processing
    switch (event.getId())
    {
      // A left press on a band starts dragging it. A press on empty space creates a two-unit band
      // (one hour with 48 units) at once only when the environment reports no mouse; otherwise
      // creation waits for a drag. For example, a press at unit 46 gives 46–48, while a press at
      // unit 48 creates nothing because start and finish coincide.
      case 501: // mouse pressed
        pressedY = event.getY();
        if (event.isButton1Down())
          dragging = yToRange(pressedY);

        if (dragging == null)
        {
          if (UiEnv.get().hasMouse() || (!event.isButton1Down())) return;

          int start = yToUnit(pressedY);
          int finish = Math.min(units, start+2);
          if (start == finish) return;
          // Skips creation when unit start+1 already lies inside a band.
          Range r = yToRange(unitToY(start+1));
          if (r != null) return;

          dragging = add(newEffectiveValue(), start, finish);
        }
        
        // The band is selected even on a read-only slider, but the drag is then cancelled.
        select(dragging);
        if ((!isEnabled()) || (isReadonly()))
        {
          dragging = null;
          return;
        }

        startDrag(pressedY, false);
        requestFocus();
        break;
        
      case 502: // mouse released
        if ((!isEnabled()) || (isReadonly())) return;
        dragging = null; 
        checkCursor(event.getY());
        break;
        
      case 504: // mouse entered
        if ((!isEnabled()) || (isReadonly())) return;
        if (dragging == null) checkCursor(event.getY());
        break;
        
      case 505: // mouse exited
        if ((!isEnabled()) || (isReadonly())) return;
        if (dragging == null) setMouseCursor(MouseCursor.normal);
        break;
    }
  }

  private final void processMouseMotionEvent(BMouseEvent event)
  {
    if ((!isEnabled()) || (isReadonly())) return;
    switch (event.getId())
    {
      // Creating a band by dragging needs the pointer at least 2 px below the press point, and the
      // pressed unit must not lie before the finishRange of the band found there. The new band
      // runs from the pressed unit to the current unit and is then resized from its bottom edge.
      case 506: // mouse dragged
        if (!event.isButton1Down()) return;

        double  y = event.getY();
        if (dragging != null)
          handleDrag(y);
        else
        {
          if ((y - pressedY) < 2) return;

          int     unit  = yToUnit(pressedY);
          Range   r     = yToRange(unitToY(unit));

          if ((r != null) && (r.finishRange > unit)) return;

          dragging = add(newEffectiveValue(), yToUnit(pressedY), yToUnit(y));
          select(dragging);
          startDrag(y, true);
        }
        break;

      case 503: // mouse moved
        checkCursor(event.getY());
        break;
    }
  }

  public void remove(Range r)
  {
    // r must be in this slider's list, because a band other than the head is unlinked through
    // r.prev. The schedule child is removed only after the list and the selection are updated.
    if (r == first)
    {
      first = r.next;
      if (first != null)
        first.prev = null;
    }
    else
    {
      r.prev.next = r.next;
      if (r.next != null)
        r.next.prev = r.prev;
    }

    if (r == selected) selected = null;
    schedule.remove(r.sch);

    fireSchRemoved(r.sch);
  }

  public final void select(Range r)
  {
    // Selecting the current band again does nothing; selecting null repaints but fires no event.
    if (selected == r) return;
    selected = r;
    repaint();

    if (r!=null) fireSchSelected(this);
  }

  public final BTime selectedEarliestStart()
  {
    // Gives the earliest start the selected band may take: the previous band's finish, or 00:00
    // when the band is first. selected must not be null.
    if (selected.prev == null)
    {
      return BTime.make(0, 0, 0, 0);
    }
    return selected.prev.sch.getFinish();
  }

  public final BTime selectedLatestFinish()
  {
    // Gives the latest finish the selected band may take: the next band's start, or 00:00 when the
    // band is last. selected must not be null.
    if (selected.next == null)
    {
      return BTime.make(0, 0, 0, 0);
    }
    return selected.next.sch.getStart();
  }

  public long unitToMillis(int unit, boolean atStart)
  {
    // Unit 0 means midnight at either end: 0 ms as a start and 86,400,000 ms as a finish. Other
    // units map to unit × (86,400,000 / units); for example, 13 × 1,800,000 = 23,400,000 ms, which
    // is 06:30.
    if (unit == 0)
    {
      if (atStart) return 0;
      else return 86400000L;
    }
    int m = 86400000 / units;
    return (long)((float)m * unit);
  }

  public final int unitToY(int unit)
  {
    // Returns 0 until doLayout has built the row table; unit must lie within 0..units.
    if (unitY == null) return 0;
    return unitY[unit];
  }

  public final int unitToY(int unit, int height)
  {
    // Computes a row for any height without the table; for example, unit 24 at a height of 200
    // gives row 100.
    return Math.round((float)unit * ((float)height/(float)units));
  }

  public void updateSelectedSchedule()
  {
    // Call this after the selected band's BTimeSchedule is edited elsewhere: its units are rounded
    // again from its times and its colors rebuilt from its value.
    selected.updateUnits();
    selected.updateColors();
    repaint();
  }

  public final Range yToRange(double y)
  {
    // Returns the first band in start order whose rows include y, so on a shared edge row the
    // earlier band wins.
    Range r = first;
    while (r != null)
    {
      if ((y >= r.startY()) && (y <= r.finishY())) return r;
      r = r.next;
    }
    return null;
  }

  public final int yToUnit(double y)
  {
    double height = getHeight();
    double ratio = y / height;

    // Rounds to the nearest unit and caps the result at units. For example, y = 100 at a height of
    // 480 gives 48 × 0.2083 = 10.
    int ret = (int)Math.min(Math.round((double)units*ratio), units);
    return ret;
  }

////////////////////////////////////////////////////////////////
//  Paint
////////////////////////////////////////////////////////////////

  protected void paintBackground(Graphics g)
  {
    double w = getWidth();
    double h = getHeight();

    // Uses the read-only background when disabled or read-only. The top label is skipped when
    // there is no default value.
    if (isReadonly() || !isEnabled())
      g.setBrush(Utils.clrRoBg);
    else
      g.setBrush(Utils.clrBg);
    g.fillRect(0, 0, w, h);

    if (unitLines != null)
    {
      g.setBrush(Utils.clrFg);
      int i = unitLines.length;
      while (--i >= 0)
      {
        double unitY = unitToY(unitLines[i]);
        g.strokeLine(0, unitY, w, unitY);
      }
    }

    if (defaultValue == null) return;

    g.setFont(font);
    g.setBrush(Utils.clrFg);
    if (week) g.drawString(valueText(defaultValue), 2, 2+fontOffset);
    else g.drawString(lex("day.unscheduled"), 2, 2+fontOffset);
  }

  protected void paintForeground(Graphics g)
  {
    // Each band is painted inside its own clip so that its text cannot spill into its neighbours.
    // The clip height is height()+1 so the bottom line on the finish row is included.
    g.setFont(font);

    boolean isSelected     = false;

    Range   r = first;
    double  w   = getWidth();
    while (r != null)
    {
      double  y = r.startY();
      double  h = r.height() + 1;

      isSelected  = (r == selected);

      g.push();
      try
      {
        ScheduleColors colors = r.getColors();
        g.clip(0, y, w, h);

        g.setBrush(isSelected? Utils.clrSelCurBg : colors.getBackground(null));
        g.fillRect(0, y, w, h);

        g.setBrush(Utils.clrFg);

        double bottom = y + h - 1;
        g.strokeLine(0, y, w, y);
        g.strokeLine(0, bottom, w, bottom);

        String str = rangeText(r);
        if (str != null)
        {
          g.setBrush(isSelected? Utils.clrSelFg : colors.getForeground(null));
          g.drawString(str, 2, y+fontOffset);
        }
      }
      finally
      {
        g.pop();
      }
      
      r = r.next;
    }
  }

  private final void add(Range r)
  {
    // Links r after the last band whose start is below r.start, so a band with an equal start goes
    // before the existing one. This only orders the list; no overlap check is made here.
    Range pred = predecessor(r.start);
    if (pred == null)
    {
      r.next = first;
      if (first != null)
        first.prev = r;
      first = r;
    }
    else
    {
      r.next = pred.next;
      if (r.next != null)
        r.next.prev = r;

      r.prev      = pred;
      pred.next   = r;
    }
  }

  private final void checkCursor(double y)
  {
    // Within RANGE_BORDER pixels of a band's top the cursor shows north-resize, near its bottom
    // south-resize, and elsewhere inside an open hand. The top test runs first, so on a band
    // shorter than about 8 px the top wins.
    if ((!isEnabled()) || (isReadonly())) return;
    Range r = yToRange(y);
    if (r == null)
      setMouseCursor(MouseCursor.normal);
    else if (y <= r.startY() + RANGE_BORDER)
      setMouseCursor(MouseCursor.nResize);
    else if (y >= r.finishY() - RANGE_BORDER)
      setMouseCursor(MouseCursor.sResize);
    else if ((y > r.startY()) && (y < r.finishY()))
      setMouseCursor(MouseCursor.openHand);
    else
      setMouseCursor(MouseCursor.normal);
  }
  
  private final void handleDrag(double y)
  {
    // Applies the drag kind chosen by startDrag, clamping each move to minU..maxU. A move that
    // leaves the units unchanged returns early with no event; otherwise the times are written
    // back, dragHappened is set and schDragged fires.
    boolean changed = false;

    switch (dragType)
    {
      case (BOTTOM) :
      {
        int unit = yToUnit(y);

        if (unit < minU) unit = minU;
        else if (unit > maxU) unit = maxU;

        changed = unit != dragging.finish;

        if (dragging.finish != unit)
        {
          dragging.finish = unit;
          dragging.updateFinishTime();
        }
        else
          return;
        break;
      }

      case (CENTER) :
      {
        // For example, a band 16–20 lying between a neighbour whose finishRange is 10 and one
        // whose startRange is 30 has span 4 and may start anywhere in 10..26.
        int span = dragging.finish - dragging.start;
        int unit = yToUnit(y - pressedOffset);

        if (unit < minU) unit = minU;
        else if (unit > maxU) unit = maxU;

        changed = unit != dragging.start;

        if ((dragging.start != unit) || (dragging.finish != unit+span))
        {
          dragging.start  = unit;
          dragging.finish = unit+span;
          dragging.updateStartTime();
          dragging.updateFinishTime();
        }
        else
          return;
        break;
      }

      case (TOP):
      {
        int unit = yToUnit(y);

        if (unit < minU) unit = minU;
        else if (unit > maxU) unit = maxU;

        changed = unit != dragging.start;

        if (dragging.start != unit)
        {
          dragging.start = unit;
          dragging.updateStartTime();
        }
        else
          return;
        break;
      }
    }
    if (changed == true)
      repaint();
    dragHappened = true;
    fireSchDragged(null);
  }

  private final BStatusValue newEffectiveValue()
  {
    // The clipboard supplies the value when present. Otherwise the default value is copied, a
    // boolean copy is inverted so that a new band holds the opposite of the default, and a null
    // status is rebuilt with makeNull(s, false).
    if (clipboard != null)
      return clipboard.newEffectiveValue();

    getView();
    
    BStatusValue t = (BStatusValue)this.defaultValue.newCopy(true);
    if (t instanceof BStatusBoolean)
    {
     BStatusBoolean tb=(BStatusBoolean)t;
     tb.setValue(!tb.getValue());
    }
    BStatus s = t.getStatus();
    if(s.isNull()) t.setStatus(BStatus.makeNull(s, false));
    return t;
  }

  private final Range predecessor(double y)
  {
    // Returns the last band whose start is less than the argument, or null when there is none; the
    // argument is compared with unit starts, not pixels.
    Range r = first;
    Range pred = null;
    while (r!=null)
    {
      if (y <= r.start) return pred;
      pred = r;
      r = r.next;
    }
    return pred;
  }

  private final String rangeText(Range r)
  {
    try
    {
      // Returns "???" when the band has no schedule, empty text when it has no value, and "-"
      // after logging an exception from formatting.
      BTimeSchedule sch = r.sch;
      if (sch == null) return "???";

      BStatusValue effValue = sch.getEffectiveValue();
      if (effValue == null) return "";
      return valueText(effValue);
    }
    catch (Exception ex)
    {
      Utils.error(this, ex);
    }
    return "-";
  }

  private final void startDrag(double y, boolean creating)
  {
    // A newly created band, or a press within RANGE_BORDER of the bottom, resizes the bottom edge
    // between start+1 and the next band's startRange or units. A press near the top resizes the
    // top edge between the previous band's finishRange or 0 and finish-1. Anywhere else the whole
    // band moves, with pressedOffset keeping the grab point under the pointer.
    Range r = dragging;
    if (r != null)
    {
      if ((y >= r.finishY() - RANGE_BORDER) || creating)
      {
        dragType = BOTTOM;
        minU     = r.start+1;
        maxU     = (r.next==null)? units : r.next.startRange;
        setMouseCursor(MouseCursor.sResize);
      }
      else if (y <= r.startY() + RANGE_BORDER)
      {
        setMouseCursor(MouseCursor.nResize);
        dragType = TOP;
        minU = (r.prev==null)? 0 : r.prev.finishRange;
        maxU = r.finish-1;
      }
      else
      {
        setMouseCursor(MouseCursor.grabHand);
        dragType  = CENTER;
        pressedOffset = y - dragging.startY();

        int span = dragging.finish - dragging.start;

        minU = r.prev==null? 0 : r.prev.finishRange;
        maxU = r.next==null? units-span : r.next.startRange-span;
      }
    }
    else
    {
      Range pred = predecessor(y);
      if (pred==null)
      {

        minU = 0;
        maxU = (first==null)? units : first.start;

      }
      else
      {
        minU = pred.finish;

        maxU = (pred.next==null)? units : pred.start;

      }
      setMouseCursor(MouseCursor.sResize);
    }
  }

  private final String valueText(BStatusValue t)
  {
    BStatus status = t.getStatus();
    // A null status shows the localized null text; other values are formatted with the root
    // schedule's facets.
    if (status.isNull()) return lex("day.null");

    return t.getValueValue().toString(facets);
  }

  static Class classFor(String classname, boolean isArray) {
      try {
          // With isArray false, returns the component type of the named array class. A missing
          // class becomes a NoClassDefFoundError.
          Class cls = Class.forName(classname);
          return isArray ? cls : cls.getComponentType();
      }
      catch (ClassNotFoundException x) {
          throw new NoClassDefFoundError(x.getMessage());
      }
  }

  static Class bDaySliderClass;

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * The type for <code>BDaySlider</code>.
   */
  public static final Type TYPE;

  private static final int BOTTOM = 0;
  private static final int CENTER = 1;
  private static final int TOP    = 2;

  /**
   * Value shown for unscheduled time in week mode; it is also the base for new bands and for
   * filled gaps.
   */
  private         BStatusValue   defaultValue;
  /**
   * Number of equal slices of the day; every unit conversion divides 86,400,000 by it.
   */
  int                           units;
  int[]                         unitLines;
  private         int[]         unitY;
  BDaySchedule    schedule;
  private         boolean       week;
  private         BFacets        facets;
  private         int           dragType;
  /**
   * Distance from the band's top to the press point, used by CENTER drags.
   */
  private         double        pressedOffset;
  private         double        pressedY;
  /**
   * Unit bounds set by startDrag and applied by handleDrag.
   */
  private         int           minU;
  private         int           maxU;
  private         Clipboard     clipboard;
  private         Range         first;
  private         Range         dragging;
  private         Range         selected;

  private         boolean       dragHappened;

  /**
   * Pixel distance from a band edge that still counts as that edge when choosing the cursor and
   * the drag kind.
   */
  private static int         RANGE_BORDER = 4;

  static WidgetTheme widgetTheme = Theme.widget();
  static BFont font = widgetTheme.getTextFont();
  /**
   * Baseline offset that puts text just below the top of a band.
   */
  static double fontOffset = font.getMaxAscent() + 1;

  static
  {
    if (bDaySliderClass==null) bDaySliderClass = classFor("[Lcom.tridium.schedule.ui.BDaySlider;", false);
    
    /** The Type instance. */
    TYPE = Sys.loadType(bDaySliderClass);
  }

}
