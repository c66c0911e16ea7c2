/*
 * Shows a grid of month widgets sized to fit the widget, under a row of buttons that page by one
 * month, by a full grid, or back to today. fillCal rebuilds the grid from a start month and links
 * each month widget's selected topic to handleSelect. doHandleSelect fires the selected topic with
 * the picked date and keeps the selection mark in one month. When a schedule is set, highlight
 * marks the days on which it is effective or becomes effective. doLayout refills the grid whenever
 * the column count times the row count no longer matches the number of month widgets.
 */
package com.tridium.schedule.ui;

import javax.baja.gx.BImage;
import javax.baja.nre.util.Array;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BMonth;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BAlign;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

/* L14N skip */

public class BCalendarWidget extends BAbstractScheduleWidget
{

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public static final Action handleSelect = newAction(0, new BMonthWidget(), null);
  public void handleSelect(BMonthWidget s) { invoke(handleSelect, s, null); }

  public static final Action nextMonth = newAction(0, null);
  public void nextMonth() { invoke(nextMonth, null, null); }

  public static final Action nextPage = newAction(0, null);
  public void nextPage() { invoke(nextPage, null, null); }

  public static final Action prevMonth = newAction(0, null);
  public void prevMonth() { invoke(prevMonth, null, null); }

  public static final Action prevPage = newAction(0, null);
  public void prevPage() { invoke(prevPage, null, null); }

  public static final Action updateMonths = newAction(16, null);
  public void updateMonths() { invoke(updateMonths, null, null); }

  public static final Action today  = newAction(0, null);
  public void today()  { invoke(today, null, null); }

  public static final Topic selected  = newTopic(0, null);
  /**
   * The time carried is midnight of the picked date; doHandleSelect builds it with all time fields
   * at zero.
   */
  public void fireSelected(BAbsTime t) { fire(selected, t, null); }

////////////////////////////////////////////////////////////////
// BaseObject
////////////////////////////////////////////////////////////////

  /**
   * @return Type
   */
  public Type getType() { return TYPE; }
  /**
   * Value for type.
   */
  public static final Type TYPE = Sys.loadType(BCalendarWidget.class);

/////////////////////////////////////////////////////////////////
// Logic
/////////////////////////////////////////////////////////////////

  /**
   * Compute preferred size.
   */
  public void computePreferredSize()
  {
    // Each month cell takes its fixed size plus one pad gap, so the preferred size fits four
    // months across and one row of months under the button bar.
    double w = BMonthWidget.widgetW + pad;
    double h = BMonthWidget.widgetH + pad;
    buttons.computePreferredSize();
    setPreferredSize(4 *  w,
                 h + buttons.getPreferredHeight());
  }

  /**
   * Fires selected on every pick, even a repeat pick in the same month widget; only the selection
   * bookkeeping is skipped then. The earlier month widget is cleared with -1 so just one month
   * shows a selected day.
   */
  public void doHandleSelect(BMonthWidget but)
  {
    BAbsTime toPost = BAbsTime.make(but.getYear(), but.getMonth(), but.getSelection(), 0, 0, 0, 0);
    fireSelected(toPost);
    if (selection == but) return;
    if (selection != null)
    {
      selection.setSelection(-1);
      selection.repaint();
    }
    selection = but;
    selection.repaint();
  }

  /**
   * Do layout.
   */
  public void doLayout(BWidget[] kids)
  {
    // The edge pane fills the whole widget, with the buttons on top and the month grid in the
    // centre.
    content.setBounds(0, 0, getWidth(), getHeight());

    int cols = computeCols();
    if (cols != calendar.getColumnCount())
      calendar.setColumnCount(cols);

    // refill when the number of visible months no longer fits the grid
    if (cols * computeRows() != months.size())
    {
      // Refilling from the current first month keeps the paging position across a resize; for
      // example, growing from a 2x1 to a 3x2 grid rebuilds six months starting at the same month.
      fillCal(current.getStart());
      // On the first layout with a schedule and nothing picked yet, the calendar jumps to today
      // and selects it.
      if ((selection == null) && (schedule != null))
        doToday();
    }
  }

  public void doNextMonth()
  {
    fillCal(nextMonth(current.getStart()));
  }

  public void doNextPage()
  {
    // The new grid starts with the month after the one held by the widget months.peek() returns.
    BMonthWidget last = (BMonthWidget)months.peek();
    fillCal(nextMonth(last.getStart()));
  }

  public void doPrevMonth()
  {
    fillCal(prevMonth(current.getStart()));
  }

  /**
   * Steps back rows times columns months from the first shown month, wrapping January to December
   * of the year before. For example, a 3x2 grid starting at March 2024 steps back six months and
   * starts at September 2023. With zero columns nothing moves.
   */
  public void doPrevPage()
  {
    BAbsTime time = current.getStart();
    int repeat = computeRows() * computeCols();
    int year = time.getYear();
    BMonth month = time.getMonth();
    while (--repeat >= 0)
    {
      if (month == BMonth.january)
      {
        year = year - 1;
        month = BMonth.december;
      }
      else
      {
        month =  month.previous();
      }
    }
    fillCal(BAbsTime.make(year, month, 1, 0, 0, 0, 0));
  }

  public void doToday()
  {
    // The grid is filled from the current month and today's day is selected in its first month;
    // doHandleSelect then fires selected for that date.
    BAbsTime time = Clock.time();
    fillCal(time);
    current.setSelection(time.getDay());
    doHandleSelect(current);
  }

  /**
   * Re-highlights each month widget against the current schedule. Like fillCal it synchronizes on
   * this widget, so the two never run on the month list at the same time.
   */
  public synchronized void doUpdateMonths()
  {
    BMonthWidget[] m = (BMonthWidget[])months.array();
    int s = months.size();
    while (--s >= 0)
    {
      highlight(m[s]);
    }
    repaint();
  }

  public void setSchedule(BAbstractSchedule newSchedule)
  {
    this.schedule = newSchedule;
    // Sets the schedule and goes through the updateMonths action instead of calling doUpdateMonths
    // directly.
    updateMonths();
  }

  public void syncSchedule(BAbstractSchedule newSchedule)
  {
    this.schedule = newSchedule;
    // Unlike setSchedule, re-highlights at once on the calling thread rather than invoking the
    // action.
    doUpdateMonths();
  }

////////////////////////////////////////////////////////////////
// Private Methods
////////////////////////////////////////////////////////////////

  private final int computeCols() { return (int)(getWidth()/(BMonthWidget.widgetW + pad)); }

  private final int computeRows()
  {
    // The button bar height and one pad come off before dividing by the cell height. A widget
    // narrower than one cell gets zero columns from computeCols, so fillCal then builds no months.
    int rows = (int)((getHeight()-buttons.getHeight()-pad) / (BMonthWidget.widgetH + pad));
    // At least one row is returned, so a short widget still shows a row of months.
    return (rows != 0 ? rows : 1);
  }

  private final synchronized void fillCal(BAbsTime time)
  {
    BAbsTime now = Clock.time();
    int rightNowYear = now.getYear();
    BMonth rightNowMonth = now.getMonth();

    // Today stays enabled after each refill.
    butToday.setEnabled(true);

    months.clear();
    calendar.removeAll();
    // The links from the dropped month widgets go with them.
    BLink[] links = getLinks(handleSelect);
    // Only the links into handleSelect are removed; the button links to the other actions stay.
    for(int i=0; i< links.length; i++)
      remove(links[i]);

    // Builds one month widget per grid cell, in consecutive months from the start time.
    int num = computeCols()*computeRows();
    BMonthWidget newMonth;
    BAbsTime monthToPlace = time;
    for(int i=0; i< num; i++)
    {
      newMonth = new BMonthWidget(monthToPlace.getYear(), monthToPlace.getMonth());
      newMonth.setSelectable(this.selectable);
      if (i == 0)
      {
        // The first month becomes current, which paging and doLayout use as the starting month.
        current = newMonth;
      }

      // In a non-selectable calendar, today's day is marked in the month that contains it.
      if ((monthToPlace.getYear() == rightNowYear) &&
             (monthToPlace.getMonth() == rightNowMonth) &&
                !selectable)
      {
        newMonth.setSelection(now.getDay());
      }

      highlight(newMonth);
      // Each new widget reports day picks to handleSelect. The old widgets and their links are
      // dropped above.
      linkTo(newMonth, BMonthWidget.selected, handleSelect);

      calendar.add(null, newMonth);
      months.add(newMonth);

      monthToPlace = nextMonth(monthToPlace);
    }
  }

  /**
   * Highlight each day of the month on which the schedule is
   * effective or next becomes effective.
   */
  private final void highlight(BMonthWidget newMonth)
  {
    // Old highlights are cleared first, so with no schedule the month ends up with none.
    newMonth.clearHighlights();
    if (schedule == null) return;
    BAbsTime currentTime, nextDay, endOfMonth;

    currentTime = newMonth.getStart();
    nextDay = nextDay(currentTime);
    endOfMonth = nextMonth(currentTime);

    // Walks the month one midnight at a time until the first day of the next month.
    while (currentTime.isBefore(endOfMonth))
    {
      if (schedule.isEffective(currentTime))
      {
        newMonth.highlight(currentTime.getDay());
      }
      else
      {
        // If the schedule is not effective at midnight, schedule.next is asked for a time before
        // the next midnight. When it returns one, that day is highlighted.
        currentTime = schedule.next(true, currentTime, nextDay);
        if (currentTime != null) newMonth.highlight(currentTime.getDay());
      }
      // The loop moves on from nextDay, not from the time returned by next, so a null result does
      // not end the walk.
      currentTime = nextDay;
      nextDay = nextDay(currentTime);
    }
  }

  private final BAbsTime nextDay(BAbsTime time)
  {
    // Gives midnight of the following day.
    return time.nextDay().timeOfDay(0,0,0,0);
  }

  private final BAbsTime nextMonth(BAbsTime toCompute)
  {
    // Gives midnight on the 1st of the next month; December wraps to January of the next year, for
    // example December 2023 becomes 1 January 2024.
    BMonth m = toCompute.getMonth();
    if (m == BMonth.december)
      return BAbsTime.make(toCompute.getYear()+1, BMonth.january, 1, 0, 0, 0, 0);
    else
      return BAbsTime.make(toCompute.getYear(), m.next(), 1, 0, 0, 0, 0);
  }

  private final BAbsTime prevMonth(BAbsTime toCompute)
  {
    // Mirror of nextMonth; January goes back to 1 December of the year before.
    BMonth m = toCompute.getMonth();
    if (m == BMonth.january)
      return BAbsTime.make(toCompute.getYear()-1, BMonth.december, 1, 0, 0, 0, 0);
    else
      return BAbsTime.make(toCompute.getYear(), m.previous(), 1, 0, 0, 0, 0);
  }

////////////////////////////////////////////////////////////////
// Class Lookup
////////////////////////////////////////////////////////////////
  static Class classFor(String typeName, boolean initialize)
  {
    try
    {
      // For an array type name such as the one initFields passes, a false flag returns the element
      // class instead of the array class.
      Class c = Class.forName(typeName);
      if (!initialize)
        c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      // A missing class is rethrown as an Error, not a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  int cols;
  /**
   * Month widgets in grid order, matching the order in which fillCal adds them to the calendar
   * pane.
   */
  Array months;
  int rows;
  boolean selectable;
  /**
   * First shown month; paging and refills start from it.
   */
  BMonthWidget current;
  BAbstractSchedule schedule;

  BGridPane buttons;
  BButton  butNextMonth, butPrevMonth, butToday, butNextPage, butPrevPage;
  BGridPane calendar;
  BEdgePane content;

  /**
   * Month widget that holds the selected day; null until the first pick.
   */
  BMonthWidget selection;

  /**
   * Gap between month cells, used both as the grid gaps and in the size and count math, so both
   * stay in step.
   */
  static final double pad = 10;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    this.cols = 0;
    // The element type is BMonthWidget so that months.array() can be cast to BMonthWidget[] in
    // doUpdateMonths.
    this.months =  new Array(classFor("[Lcom.tridium.schedule.ui.BMonthWidget;", false));
    this.rows = 0;
    this.selectable = false;
  }

public BCalendarWidget(boolean select)
{
  initFields();
  // Passed to every month widget built by fillCal, and it also decides whether fillCal marks
  // today.
  this.selectable = select;
  // buttons and panel
  this.buttons = new BGridPane(5);
  BImage rightArrow = BImage.make(BIcon.std("arrowRight.png"));
  this.butNextMonth = new BButton(rightArrow, lex("calendar.nextMonth"));
  this.butNextMonth.setButtonStyle(BButtonStyle.toolBar);
  this.butNextMonth.setTextToIconAlign(BAlign.left);
  this.butNextPage = new BButton(rightArrow, lex("calendar.nextPage"));
  this.butNextPage.setButtonStyle(BButtonStyle.toolBar);
  this.butNextPage.setTextToIconAlign(BAlign.left);

  BImage leftArrow = BImage.make(BIcon.std("arrowLeft.png"));
  this.butPrevMonth = new BButton(leftArrow, lex("calendar.prevMonth"));
  this.butPrevMonth.setButtonStyle(BButtonStyle.toolBar);
  this.butPrevMonth.setTextToIconAlign(BAlign.right);
  this.butPrevPage = new BButton(leftArrow, lex("calendar.prevPage"));
  this.butPrevPage.setButtonStyle(BButtonStyle.toolBar);
  this.butPrevPage.setTextToIconAlign(BAlign.right);

  this.butToday = new BButton(lex("calendar.today"));

  // Button clicks invoke the paging and today actions through links.
  linkTo (this.butNextMonth, BButton.actionPerformed, nextMonth);
  linkTo (this.butNextPage, BButton.actionPerformed, nextPage);
  linkTo (this.butPrevMonth, BButton.actionPerformed, prevMonth);
  linkTo (this.butPrevPage, BButton.actionPerformed, prevPage);
  linkTo (this.butToday, BButton.actionPerformed, today);
  // The five-column grid gives one row ordered previous page, previous month, today, next month,
  // next page.
  this.buttons.add(null, butPrevPage);
  this.buttons.add(null, butPrevMonth);
  this.buttons.add(null, butToday);
  this.buttons.add(null, butNextMonth);
  this.buttons.add(null, butNextPage);

  this.content = new BEdgePane();
  this.content.setTop(buttons);

  // Calendar
  this.calendar = new BGridPane();
  calendar.setColumnGap(pad);
  calendar.setRowGap(pad);
  this.content.setCenter(calendar);

  BAbsTime time = Clock.time();
  // A placeholder for this month, never added to the grid, so doLayout has a start month before
  // the first fillCal.
  this.current = new BMonthWidget(time.getYear(), time.getMonth());
  setContent(this.content);
}


}
