/*
 * Shows a 24-hour timeline for today of a weekly schedule, with a labelled bar for each period
 * whose output comes from a time schedule. Loading the value walks the schedule's events from
 * today's midnight to the next one. It stores each time schedule and its formatted output in a
 * shared list, which the painter reads under the same lock. A component event on the shown
 * schedule marks it for reload; outside a station a background thread checks that mark every three
 * seconds and reloads. A toggle command in the view menu switches the hour labels between 24-hour
 * and 12-hour form.
 */
package com.tridium.schedule.ui;

import com.tridium.ui.theme.Theme;

import java.util.ArrayList;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.util.BAuxWidget;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * This class displays a timeline bar along with descriptive labels to indicate which
 * schedules are active during the current day.
 */
public class BCurrentDaySummary extends BWbComponentView
{

  /**
   * Foreground of schedule bar.
   */
  public final static Property foreground = newProperty(0, BColor.make(0x666699).toBrush(), null);
  /**
   * Text color for event label.
   */
  public final static Property foregroundText = newProperty(0, BColor.white.toBrush(), null);
  /**
   * Background of time area.
   */
  public final static Property background = newProperty(0, BColor.make(0xeeeeee).toBrush(), null);
  /**
   * Grid line in time area.
   */
  public final static Property backgroundGrid = newProperty(0, BColor.make(0xcccccc).toBrush(), null);
  /**
   * Text color for times.
   */
  public final static Property backgroundText = newProperty(0, BColor.make(0x666666).toBrush(), null);
  /**
   * Flag to support hyperlinking.
   */
  public final static Property hyperlinkActive = newProperty(0, true, null);
  /**
   * Flag for 12 hour times.
   */
  public final static Property showTimeIn12HourFormat = newProperty(0, false, null);
  /**
   * Type for BCurrentDaySummary.
   */
  public final static Type TYPE = Sys.loadType(BCurrentDaySummary.class);

  public BBrush getForeground() {
    return (BBrush) get(foreground);
  }

  public void setForeground(BBrush v) {
    set(foreground, v, null);
  }

  public BBrush getForegroundText() {
    return (BBrush) get(foregroundText);
  }

  public void setForegroundText(BBrush v) {
    set(foregroundText, v, null);
  }

  public BBrush getBackground() {
    return (BBrush) get(background);
  }

  public void setBackground(BBrush v) {
    set(background, v, null);
  }

  public BBrush getBackgroundGrid() {
    return (BBrush) get(backgroundGrid);
  }

  public void setBackgroundGrid(BBrush v) {
    set(backgroundGrid, v, null);
  }

  public BBrush getBackgroundText() {
    return (BBrush) get(backgroundText);
  }

  public void setBackgroundText(BBrush v) {
    set(backgroundText, v, null);
  }

  public boolean getHyperlinkActive() {
    return getBoolean(hyperlinkActive);
  }

  public void setHyperlinkActive(boolean v) {
    setBoolean(hyperlinkActive, v, null);
  }

  public boolean getShowTimeIn12HourFormat() {
    return getBoolean(showTimeIn12HourFormat);
  }

  public void setShowTimeIn12HourFormat(boolean v) {
    setBoolean(showTimeIn12HourFormat, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // BComponent
  ////////////////////////////////////////////////////////////////

  public Type getType() {
    return TYPE;
  }

  /**
   * Asks the updater thread to end. It sees the flag when its current three-second sleep ends and
   * breaks out before checking for another reload.
   */
  public void stopped() throws Exception {
    if (updater != null) {
      updater.kill = true;
    }
  }

  ////////////////////////////////////////////////////////////////
  // BWidget
  ////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    // A fixed default of 200 by 40; paint scales the hour grid and the bars to whatever size the
    // widget actually gets.
    setPreferredSize(200.0, 40.0);
  }

  ////////////////////////////////////////////////////////////////
  // BWbComponentView
  ////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject obj, Context cx) {
    BWeeklySchedule value = (BWeeklySchedule) obj;
    // Leases the schedule for the longest duration an int allows before reading its events.
    value.lease(Integer.MAX_VALUE);

    // The list holds pairs: the BTimeSchedule at an even index and its label string at the next
    // odd index. paint reads it under this same lock, so it never sees a half-rebuilt list.
    synchronized (events) {
    // clear out old iteration
    events.clear();

    // iterate forwards in absolute time until the next day

    BAbsTime start = BAbsTime.now().timeOfDay(0, 0, 0, 0);
    BAbsTime end = start.nextDay();
    // Starts at today's midnight and jumps from event to event. The loop stops when nextEvent
    // returns null or reaches the next midnight. Each step records the schedule that drives the
    // output at that moment, but only a BTimeSchedule, so periods driven by any other source get
    // no bar.
    for (BAbsTime t = start; t != null && t.isBefore(end); t = value.nextEvent(t)) {
      BAbstractSchedule schedule = value.getOutputSource(t);
      if (schedule instanceof BTimeSchedule) {
        events.add(schedule);
        // The label is the output value at that moment, formatted with the schedule's facets.
        events.add(value.getOutput(t).getValueValue().
            toString(value.getFacets()));
      }
    }
    }

    // Relayout makes the content widget pick up the rebuilt list.
    getContent().relayout();

    // register for events so we can update if necessary
    registerForComponentEvents(value);

    // if not in a station, let our local updater thread do the updates
    if (updater == null && Sys.getStation() == null) {
      updater = new Updater();
      updater.start();
    }

    // A new command is built on each load; its initial selection is read from the 12-hour property
    // at that moment.
    timeFormatCommand = new TimeFormatCommand(this);
  }

  public void handleComponentEvent(BComponentEvent event) {
    BComponent c = event.getSourceComponent();
    // Only events whose source is the displayed schedule mark it for reload; the reload itself
    // happens later on the updater thread.
    if (c == getCurrentValue()) {
      toUpdate = c;
    }
  }

  ////////////////////////////////////////////////////////////////
  // WbView
  ////////////////////////////////////////////////////////////////

  public BMenu[] getViewMenus() {
    UiLexicon lex = new UiLexicon(getType().getModule());
    BMenu menu = lex.buildMenu( "menu.currentDaySummary.label" );
    menu.add( "timeFormat", timeFormatCommand );
    return new BMenu[]{ menu };
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private TimeFormatCommand timeFormatCommand;
  /**
   * Alternating schedule and label entries; see doLoadValue.
   */
  private ArrayList events;
  private Updater updater;
  /**
   * Set by handleComponentEvent, then loaded and cleared by the updater.
   */
  private BObject toUpdate;

  ////////////////////////////////////////////////////////////////
  // Widget
  ////////////////////////////////////////////////////////////////

  /**
   * The Widget class is used as the container for displaying all the information.
   */
  class Widget extends BAuxWidget.Support {
    public void paint(Graphics g, double dw, double dh) {
      BFont f = Theme.widget().getTextFont();

      g.setBrush(getBackground());
      g.fillRect(0.0, 0.0, dw, dh);

      // Width of one hour column; e.g. dw 240 gives dx 10. No grid line is stroked at i 0 because
      // the border covers the left edge.
      double dx = dw / 24.0;
      g.setFont(f);
      for (int i = 0; i < 24; ++i) {

        double x = i * dx;
        if (i > 0) {
          g.setBrush(getBackgroundGrid());
          g.strokeLine(x, 0.0, x, dh);
        }

        g.setBrush(getBackgroundText());
        if (getShowTimeIn12HourFormat()) {
          // Maps hours 0 to 23 to 12, 1 … 11, 12, 1 … 11.
          int x_am = i % 12;
          if (x_am == 0) {
            x_am = 12;
          }
          g.drawString(x_am + "", x + 3, dh - 5);
        }
        else {
          g.drawString(i + "", x + 3, dh - 5);
        }
      }

      double top = 0.0;
      // Leaves room below the bars for the hour labels drawn at dh - 5; e.g. dh 40 with a 13-pixel
      // font gives a bar height of 22.
      double barHeight = dh - f.getHeight() - 5 - top;

      synchronized (events) {
      for (int i = 0; i < events.size(); i += 2) {
        BTimeSchedule e = (BTimeSchedule) events.get(i);
        String label = (String) events.get(i + 1);

        BTime s = e.getStart();
        BTime p = e.getFinish();

        // Only hours and minutes place a bar; seconds are dropped.
        double startHour = s.getHour() + s.getMinute() / 60.0;
        double finishHour = p.getHour() + p.getMinute() / 60.0;
        // A finish of exactly midnight means the end of the day, so the bar runs to the right edge
        // and does not collapse to x 0.
        if (p.getHour() == 0 && p.getMinute() == 0 && p.getSecond() == 0) {
          finishHour = 24.0;
        }

        // E.g. start 8:30 and finish 17:00 with dw 240 give xs 85 and xe 170.
        double xs = (startHour / 24.0) * dw;
        double xe = (finishHour / 24.0) * dw;

        g.push();
        try {
          // The clip keeps a long label inside its own bar. push and pop in finally restore the
          // previous clip even if drawing throws.
          g.clip(xs, top, xe - xs, barHeight);
          g.setBrush(getForeground());
          g.fillRect(xs, top, xe - xs, barHeight);
          g.setBrush(BColor.black.toBrush());
          g.strokeRect(xs, top, xe - xs - 1, barHeight - 1);
          g.setBrush(getForegroundText());
          g.drawString(label, xs + 4, (top + 3) + f.getAscent());
        }
        finally {
          g.pop();
        }
      }
      }

      // stroke the border
      g.setBrush(BColor.black.toBrush());
      // Drawn last so the border sits on top of the grid and the bars.
      g.strokeRect(0.0, 0.0, dw - 1, dh - 1);
    }

    public void mousePressed(BMouseEvent event) {
      if (getHyperlinkActive() == false) {
        return;
      }
      BOrd ord = getCurrentValue().asComponent().getNavOrd();
      // Ctrl-click opens the schedule in a new tab; a plain click replaces the current view.
      BHyperlinkMode mode = event.isControlDown() ? BHyperlinkMode.newTab : BHyperlinkMode.replace;
      getWbShell().hyperlink(new HyperlinkInfo(ord, mode));
    }

    public void mouseEntered(BMouseEvent event) {
      if (getHyperlinkActive() == false) {
        return;
      }
      setMouseCursor(MouseCursor.hand);
    }

    public void mouseExited(BMouseEvent event) {
      if (getHyperlinkActive() == false) {
        return;
      }
      setMouseCursor(null);
    }
  }
///////////////////////////////////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  public BCurrentDaySummary() {
    events = new ArrayList();
    updater = null;
    toUpdate = null;
    setContent(new BAuxWidget(new Widget()));
  }

  ////////////////////////////////////////////////////////////////
  // Updater
  ////////////////////////////////////////////////////////////////
  class Updater extends Thread {
    public void run() {
      for (; ; ) {
        try {
          // An interrupted sleep is ignored and the loop just goes on.
          sleep(3000);
        }
        catch (Exception e) {
        }
        if (kill) {
          break;
        }

        if (toUpdate != null) {
          // Reloads on this thread through loadValue, which runs doLoadValue again with the
          // current context.
          loadValue(toUpdate, getCurrentContext());
          toUpdate = null;
        }
      }
    }

    boolean kill = false;
  }

  public class TimeFormatCommand extends ToggleCommand {
    public TimeFormatCommand(BWidget owner) {
      super(owner, BCurrentDaySummary.this.getType().getModule(), "commands.timeFormat");
      // Calls the superclass setter so that only the toggle state is set here; the override below
      // would also write the property and repaint.
      super.setSelected(getShowTimeIn12HourFormat());
    }

    public void setSelected(boolean selected) {
      super.setSelected(selected);
      // Keeps the property in step with the toggle and repaints so the hour labels switch form at
      // once.
      setShowTimeIn12HourFormat(selected);
      repaint();
    }

  }
}
