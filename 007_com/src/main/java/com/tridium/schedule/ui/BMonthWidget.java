package com.tridium.schedule.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BFont;
import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.schedule.BWeekSchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;

/**
 * BMonthWidget is a custom-painted calendar for a single month.
 */
public class BMonthWidget 
  extends BWidget
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>selected</code> topic.
 */
public static final Topic selected = newTopic(0, null);

/**
 * Fire an <code>selected</code> event for this topic.
 */
public void fireSelected(BMonthWidget data)
{
  fire(selected, data, null);
}

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMonthWidget.class);

/**
 * Clear all day selection highlights.
 */
public void clearHighlights()
{
  // Row 0 holds the shared static header cells, so the loop stops above it and header cells are
  // never flagged.
  for(int row=7; --row > 0; )
  {
    for(int col=7; --col >= 0; )
    {
      Cell cur = cells[row][col];
      if (cur != null) cur.highlight = false;
    }
  }
}
/**
 * compute preferredSize
 */
public void computePreferredSize()
{
  setPreferredSize(widgetW, widgetH);
}

/**
 * Month for this month widget.
 */
public BMonth getMonth()
{
  return month;
}
/**
 * Year for this month widget.
 */
public int getYear()
{
  return year;
}
/**
 * Return the currently selected day of month,
 * or -1 if no current selected.
 */
public int getSelection()
{
  return selection;
}
/**
 * First day of this month.
 */
public BAbsTime getStart()
{
  return start;
}
/**
 * Highlight the specified day of month.
 */
public void highlight(int dom)
{
  for(int row=7; --row > 0; )
  {
    for(int col=7; --col >= 0; )
    {
      Cell cur = cells[row][col];
      if (cur != null && cur.dom == dom) cur.highlight = true;
    }
  }
}
/**
 * paint
 */
public void paint(Graphics g)
{
// paint background
  if (selectable)
   g.setBrush(Utils.clrBg);
  else
   g.setBrush(Utils.clrRoBg);
  g.fillRect(0, 0, widgetW, widgetH);

// paint month / year title
  g.setBrush(Utils.clrFg);
  g.drawString(monthStr, monthX, baseYoffset);
  
// run from top to bottom
  paintHeaders(g);
  paintDays(g);

// paint outside border
  g.setBrush(Utils.clrFg);
  g.strokeRect(0, 0, widgetW-1, widgetH-1);
}
/**
 * mouseReleased
 */
public void mouseReleased(BMouseEvent e)
{
// no selection if read-only
  if (!selectable) return;
  
// determine row and column of the click
  int      row = (((int)(e.getY() / cellH)) - 1);
  // Clicks in the title row give -1 and clicks in the header row give 0; both are rejected, since
  // row 0 cells have dom -1.
  if (row < 0 || row > 6) return;
  // Clicks outside the seven columns, or below the last week row, are ignored.
  int      col = (int)(e.getX() / cellW);
  if (col < 0 || col > 6) return;
    
// if we clicked on a date square then we
// select it and broadcast selection
  Cell cur = cells[row][col];
  // Empty slots before the first day and after the last day are null.
  if (cur == null || cur.dom <= 0) return;
  selection = cur.dom;
  repaint();
  fireSelected(this);
}
/**
 * Set selectable to true allow the user to select the
 * date of this month - otherwise this widget is read-only.
 */
public void setSelectable(boolean selectable)
{
  this.selectable = selectable;
}
/**
 * Set the selected day of month.
 */
public void setSelection(int selection)
{
  this.selection = selection;
}
////////////////////////////////////////////////////////////////
// Painting
////////////////////////////////////////////////////////////////

private final void paintHeaders(Graphics g)
{
  g.setBrush(Utils.clrFg);
  g.setPen(BPen.DEFAULT);
  for(int col=0; col<7; ++col)
  {
    Cell t = cells[0][col];
    g.drawString(t.str, t.strX, t.strBaseY);   // paint letter
    g.strokeLine(t.highX, t.highY+highH, t.highX+highW, t.highY+highH);
  }
}

private final void paintDays(Graphics g)
{
  g.setFont(font);
  g.setBrush(Utils.clrFg);
  g.setPen(BPen.DEFAULT);
  for(int row=1; row<7; ++row)
  {
    for(int col=0; col<7; ++col)
    {
      Cell cur = cells[row][col];      
      if (cur == null) 
      {
        // Only row 1 has leading blanks; in later rows the first null marks the end of the month,
        // so the rest of that row is skipped.
        if (row > 1) break;
        else continue;
      }

      g.setBrush(Utils.clrFg);
      // The selection fill is painted before the highlight so a highlighted selected day shows
      // both.
      if (selection == cur.dom)
      {
        g.setBrush(Utils.clrSelCurBg);
        g.fillRect(cur.x, cur.y, cellW, cellH);
        g.setBrush(Utils.clrSelFg);
      }
      if (cur.highlight)
      {
        g.setBrush(Utils.clrSelBg);
        g.fillRect(cur.highX, cur.highY, highW, highH);
        g.setBrush(Utils.clrSelFg);
      }
      g.drawString(cur.str, cur.strX, cur.strBaseY);   // paint letter
    }
  }
}


////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

private final int translateDay(BWeekday day)
{
  // The result is the column offset from the locale's first weekday, wrapped into 0..6; for
  // example Monday with Sunday first gives 1.
  int cur = day.getOrdinal() -
            BWeekday.getFirstDayOfWeek(null).getOrdinal();
  if (cur < 0) cur += 7;
  return cur;
}

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

static double padding;
static BFont font;
static double strH, strW;
static double cellW, cellH;
static double highW, highH;
static double baseYoffset;
static double widgetW, widgetH;

/**
 * The header cells are built once and shared by every widget, so per-instance state must never be
 * written to them.
 */
static Cell[] headers;

BAbsTime start;         // first day of this month
BMonth   month;         // our month
int      year;          // our year
boolean  selectable;    // is selection enabled
int      selection;     // day of month currently selected, or -1
String   monthStr;      // month/year label
double   monthX;        // month/year x position
Cell[][] cells;

/**
 * Cell holds the layout information for each
 * day in table.
 */
static class Cell
{
  private final void initFields()
  {
    dom     = -1;
    highlight = false;
  }

  Cell() { initFields(); }
  
  String   str;	  // day of month string
  int      dom;   // day of month number as int
  double   strX;  // x pos of str
  double   strW;  // width of str in font
  double   strBaseY;  // y pos of baseline of str
  double   x, y, highX, highY;
  boolean  highlight;
}

/**
 * static init
 */
static
{
  padding     = 2;
  font        = Theme.widget().getTextFont();
  strH        = font.getAscent() + font.getDescent();
  // "W0" is measured so that one cell fits a wide two-character day number.
  strW        = font.width("W0");
  cellW       = strW + (padding * 4);
  cellH       = strH + (padding * 4);
  highW       = strW + (padding * 2);
  highH       = strH + (padding * 2);
  baseYoffset = font.getAscent() + (padding*2);
  widgetW     = cellW * 7;
  // Eight rows: the title, the weekday header and up to six week rows.
  widgetH     = cellH * 8;

// layout labels of table
  BWeekday[] days = BWeekSchedule.daysInOrder(null);
  headers = new Cell[7];
  int x = 0;
  for(int i=0; i<days.length; ++i)
  {
    Cell t = headers[i] = new Cell();
    t.str     = String.valueOf(days[i].getShortDisplayTag(null).toLowerCase().charAt(0));
	t.strW    = font.width(t.str);
	t.strX    = x + (cellW - t.strW) / 2;	
    t.strBaseY = baseYoffset + cellH;
    t.x       = x;
    t.y       = cellH;
    t.highX   = x + (cellW - highW) / 2;
    t.highY   = cellH + (cellH - highH) / 2;
	// x is truncated to an int each step, so header columns can drift slightly from day columns,
	// which use unrounded multiples of cellW.
	x = (int)(x+cellW);
  }
}

private final void initFields()
{
  // Row 0 receives the headers and rows 1..6 the days; six week rows cover any month with any
  // start weekday.
  cells = new Cell[7][7];
  // -1 means no day is selected; it never matches a real day of month.
  selection  = -1;
  selectable = false;
}

/**
 * noarg constructor
 */
public BMonthWidget()
{
  initFields();
}

/**
 * Constructor.
 */
public BMonthWidget(int year, BMonth month)
{
  initFields();

// init our start date
  start = BAbsTime.make(year, month, 1, 0, 0, 0, 0);
  this.year = year;
  this.month = month;
  this.monthStr = month.getShortDisplayTag(null) + ' ' + year;
  this.monthX = (widgetW - font.width(monthStr)) / 2;

// figure out a map of how each day is mapped into table
  int daysInMonth = BAbsTime.getDaysInMonth(year, month);
  // The weekday of the 1st decides which column of row 1 the month starts in.
  int column      = translateDay(start.getWeekday());
  
// setup headers
  for(int i=0; i<7; i++) this.cells[0][i] = headers[i];
  
// layout numbers
  int dom     = 1;
  // Days begin below the title row and the header row, at y = 2*cellH.
  double y = cellH * 2;
  for(int row=1; row<7; ++row)
  {
    double x = 0;
    int firstCol = 0;
    if (row == 1)
    {
      firstCol = column;
      x        = cellW * firstCol;
    }
    for(int col=firstCol; col<7; ++col)
    {
      // Once all the days are placed, the remaining cells stay null, which paintDays relies on to
      // stop early.
      if (dom > daysInMonth) break;
      
      Cell t = new Cell();
      cells[row][col] = t;
      
      t.dom     = dom;
      t.str     = String.valueOf(dom);
  	  t.strW    = font.width(t.str);
  	  t.strX    = x + (cellW - t.strW) / 2;  
      t.strBaseY = y + baseYoffset;
      t.highX   = x + (cellW - highW) / 2;
      t.highY   = y + (cellH - highH) / 2;
      
      t.x       = x;
      t.y       = y;
  
      ++dom;
      x += cellW;
    }
    y += cellH;
  }
}
}
