/*
 * Modal popup calendar for picking a day, with arrow buttons in a header strip that step the month
 * and year. doLayout works out, from year and month, the day count, the column of the 1st, the row
 * count, the cell sizes and the four button rectangles, and paint and the mouse handlers read
 * those values. Mouse moves track the hovered button or day for highlighting. A press on a day
 * stores it, sets selectionMade and closes. The static dialog method opens the picker and returns
 * it only when a day was chosen, with year, month and day left in public fields.
 */
package com.tridium.workbench.util;

import com.tridium.ui.PaintUtil;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.fieldeditors.BDateFE;

import java.text.DateFormatSymbols;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BFrame;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BAlign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;

public class BDatePickerCalendar
    extends BDialog
{
    public static final Type TYPE = Sys.loadType(BDatePickerCalendar.class);

    public Type getType()
    {
        return TYPE;
    }

    public BDatePickerCalendar()
    {
        // Construction without an owner is rejected; use dialog or the owner constructors.
        throw new IllegalStateException();
    }

///////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////

    public static BDatePickerCalendar dialog(BWidget owner, int year, BMonth mon)
    {
        BDatePickerCalendar dp = new BDatePickerCalendar(owner, year, mon);
        dp.setBoundsCenteredOnOwner();
        dp.open();
        // The dialog is built modal and only a day click sets selectionMade, so a picker closed
        // any other way gives null.
        if (!dp.selectionMade)
        {
            return null;
        }
        return dp;
    }

    public BDatePickerCalendar(BWidget owner)
    {
        this(owner, Clock.time().getYear(), Clock.time().getMonth());
    }

    public BDatePickerCalendar(BWidget owner, int year, BMonth month)
    {
        super(owner, "", true);
        this.year = year;
        this.month = month;
    }

///////////////////////////////////////////////////////////////
// Layout
///////////////////////////////////////////////////////////////

    public void computePreferredSize()
    {
        // Width fits seven cells, each the width of "000" plus one pixel. Height fits six day
        // rows, the most a month can span, plus two bold lines of header.
        setPreferredSize(font.width("000")*7+7, (font.getAscent()+4)*6+6 + bold.getHeight()*2);
    }

    public void doLayout(BWidget[] widgets)
    {
        double RIGHT = getWidth();
        double BOTTOM = getHeight();

        // month details
        daysInMonth = BAbsTime.getDaysInMonth(year, month);
        first = BAbsTime.getWeekday(year, month, 1).getOrdinal();
        rowCount = rows(daysInMonth, first);

        // start column
        startColumn = 0;
        BWeekday start = firstWeekday;
        // Counts steps from the first weekday to the weekday of the 1st. Example: weeks start
        // Sunday and the month starts on Wednesday, so startColumn is 3, which matches the weekday
        // initials drawn from left to right.
        while (start.getOrdinal() != first)
        {
            start = start.next();
            startColumn++;
        }

        // rows & colums
        headHeight = bold.getHeight()*2;
        // The header is two bold lines: the top half holds the buttons and the month text, the
        // bottom half the weekday initials.
        halfHead = headHeight/2;
        // The remaining height is shared equally among the week rows, and the width among seven
        // equal columns.
        rowHeight = (BOTTOM-headHeight)/rowCount;
        colWidth  = RIGHT/7;

        // top line
        text = months[month.getOrdinal()] + " " + year;

        // button rects
        if (incYear == null)
        {
            // The rectangles are created once and reset on every layout, so overButton's identity
            // checks keep working across relayouts.
            incYear  = new RectGeom();
            decYear  = new RectGeom();
            incMonth = new RectGeom();
            decMonth = new RectGeom();
        }
        // The year and month decrement buttons sit at the left and the increment buttons mirror
        // them at the right, each BUTTON_SIZE wide in the top half of the header.
        decYear.set(0, 0, BUTTON_SIZE, halfHead);
        decMonth.set(BUTTON_SIZE, 0, BUTTON_SIZE, halfHead);
        incYear.set(RIGHT-BUTTON_SIZE, 0, BUTTON_SIZE, halfHead);
        incMonth.set(incYear.x-BUTTON_SIZE, 0, BUTTON_SIZE, halfHead);
    }

    /**
     * Counts the days from firstDay to the end of the week as the first row, then divides the rest
     * by 7, rounding up. Example: 31 days, weeks starting Sunday, the 1st on Wednesday: Wednesday
     * to Saturday is 4 days, 27 remain, 27/7 rounds up to 4, and adding the first row gives 5.
     */
    private static int rows(int daysInMonth, int firstDay)
    {
        // first weekday row
        int rows = 1;
        BWeekday weekday = BWeekday.make(firstDay);
        // The day before the first weekday is the last column of a week.
        BWeekday first = firstWeekday.previous();
        while (weekday.getOrdinal() != first.getOrdinal())
        {
            rows++;
            weekday = weekday.next();
        }

        // rows past the first week
        daysInMonth -= rows;

        rows = daysInMonth/7;
        if (daysInMonth%7 != 0)
        {
            rows++;
        }
        rows++;
        return rows;
    }

    public void paint(Graphics g)
    {
        // paint entire widget area
        double RIGHT = getWidth();
        double BOTTOM = getHeight();

        // paint header background
        g.setBrush(bg);
        g.fillRect(0, 0, RIGHT, halfHead);
        g.setBrush(fg);

        // decMonth
        if (overButton == decMonth) { g.fill(decMonth); g.setBrush(bg); }
        // A hovered button is filled in fg and its arrow drawn in bg, so it shows inverted; the
        // brush goes back to fg afterward.
        PaintUtil.drawArrow(g, decMonth.x, decMonth.y+1, decMonth.width, decMonth.height, BAlign.left);
        g.setBrush(fg);

        // decYear
        if (overButton == decYear) { g.fill(decYear); g.setBrush(bg); }
        // Two arrows five pixels apart form the double arrow that marks the year buttons.
        PaintUtil.drawArrow(g, decYear.x+2, decYear.y+1, decYear.width, decYear.height, BAlign.left);
        PaintUtil.drawArrow(g, decYear.x-3, decYear.y+1, decYear.width, decYear.height, BAlign.left);
        g.setBrush(fg);

        // incMonth
        if (overButton == incMonth) { g.fill(incMonth); g.setBrush(bg); }
        PaintUtil.drawArrow(g, incMonth.x, incMonth.y+1, incMonth.width, incMonth.height, BAlign.right);
        g.setBrush(fg);

        // incYear
        if (overButton == incYear) { g.fill(incYear); g.setBrush(bg); }
        PaintUtil.drawArrow(g, incYear.x+2, incYear.y+1, incYear.width, incYear.height, BAlign.right);
        PaintUtil.drawArrow(g, incYear.x-3, incYear.y+1, incYear.width, incYear.height, BAlign.right);

        // paint widget
        g.setBrush(BColor.white);
        g.fillRect(0, headHeight, RIGHT, BOTTOM-headHeight);
        g.setBrush(BColor.black);

        // left-to-right lines
        g.strokeLine(0, headHeight, RIGHT, headHeight);
        g.strokeLine(0, headHeight-1, RIGHT, headHeight-1);
        g.strokeLine(0, halfHead, RIGHT, halfHead);

        // draw vertical lines
        double x = colWidth;
        // Six inner lines split seven columns; they start at halfHead, so they also divide the
        // weekday row.
        for (int i=0; i<6; i++)
        {
            g.strokeLine(x, halfHead, x, BOTTOM);
            x += colWidth;
        }

        // draw horizontal lines
        double y = headHeight + rowHeight;
        // rowCount-1 lines separate rowCount rows; the header line and the border give the outer
        // edges.
        for (int i=0; i<rowCount-1; i++)
        {
            g.strokeLine(0, y, RIGHT, y);
            y += rowHeight;
        }

        // widget border
        g.strokeRect(0, 0, RIGHT-1, BOTTOM-1);

        // month/year text
        y = halfHead-3;
        g.setFont(bold);
        g.drawString(text, (RIGHT-bold.width(text))/2, y);

        // weekday names
        y = headHeight-3;
        x = 0;
        for (int i=0; i<7; i++)
        {
            double textWidth = font.width(weekdays[i]);
            g.drawString(weekdays[i], x+(colWidth-textWidth)/2, y);
            x += colWidth;
        }

        // day numbers
        int col = startColumn;
        g.setFont(font);
        // The baseline centers the font ascent in the first row's cells; each wrap to a new row
        // moves it down by rowHeight.
        y = headHeight + (rowHeight-font.getAscent())/2+font.getAscent()-1;
        int row = 0;
        for (int i=1; i<=daysInMonth; i++)
        {
            String s = Integer.toString(i);
            x = (col*colWidth) + (colWidth-font.width(s))/2+1;

            // day highlight
            g.setBrush(fg);
            // The hovered day's cell is filled in fg and its number drawn in bg.
            if (i == overDay)
            {
                g.fillRect(col*colWidth, headHeight+row*rowHeight, colWidth, rowHeight);
                g.setBrush(bg);
            }
            g.drawString(s, x, y);

            // next column
            col = (col + 1)%7;

            // next row
            if (col == 0)
            {
                y += rowHeight;
                row++;
            }
        }
    }

    public void mousePressed(BMouseEvent event)
    {
        double x = event.getX();
        double y = event.getY();

        // Only the top half of the header holds buttons; clicks between halfHead and headHeight
        // land on the weekday initials and are ignored.
        if (y < halfHead)
        {
            // Years wrap within 1970 to 9999: a decrement from 1970 gives 9999 and an increment
            // from 9999 gives 1970. Month steps go through BMonth and leave year unchanged.
            if (decYear.contains(x, y)) year = --year == 1969 ? 9999 : year;
            else if (decMonth.contains(x, y)) month = month.previous();
            else if (incMonth.contains(x, y)) month = month.next();
            else if (incYear.contains(x, y))  year  = ++year > 9999 ? 1970 : year;
            // relayout runs doLayout again, so the day count, start column and title match the new
            // month.
            relayout();
        }
        else if (y > headHeight && overDay > 0)
        {
            // select overDate
            day = overDay;
            // selectionMade is what dialog checks after the modal close to decide whether to
            // return this picker.
            selectionMade = true;
            close();
        }
    }

    public void mouseMoved(BMouseEvent event)
    {
        double x = event.getX();
        double y = event.getY();

        if (rowHeight < 0 || colWidth < 0)
        {
            return;
        }

        RectGeom over = null;
        if (y < headHeight)
        {
            if (decYear.contains(x, y)) over = decYear;
            else if (decMonth.contains(x, y)) over = decMonth;
            else if (incMonth.contains(x, y)) over = incMonth;
            else if (incYear.contains(x, y)) over = incYear;
            // Repaints only when the hovered target has changed; moving from a day into the header
            // clears overDay.
            if (over == overButton && overDay == -1)
            {
                return;
            }
            overButton = over;
            overDay = -1;
            repaint();
        }
        else
        {
            int col = (int)(x/colWidth);
            // row is already multiplied by 7, so day = row*7 + col + 1 - startColumn. Example:
            // with startColumn 3, the second row's first column gives 7+0+1-3 = 5.
            int row = (int)((y-headHeight)/rowHeight)*7;

            // calculate day
            int day = row+col+1-startColumn;

            // over day
            if (overDay == day && overButton == null)
            {
                return;
            }

            overDay = day;
            // Cells before the 1st or after the last day give out-of-range numbers and become -1.
            if (overDay > daysInMonth || overDay < 1)
            {
                overDay = -1;
            }
            overButton = null;
            repaint();
        }
    }

    public void mouseExited(BMouseEvent event)
    {
        overButton = null;
        overDay = -1;
        repaint();
    }

///////////////////////////////////////////////////////////////
// Closing
///////////////////////////////////////////////////////////////

    public void windowClosing(BWindowEvent event) { close(); }

///////////////////////////////////////////////////////////////
// Testing
///////////////////////////////////////////////////////////////

    public static void main(String[] args)
        throws Exception
    {
        // Manual test harness that shows a date field editor holding the current time in a small
        // frame.
        BFrame frame = new BFrame();
        BDateFE dp = new BDateFE();
        BGridPane content = new BGridPane();
        content.add(null, new BBorderPane(dp));
        dp.loadValue(BAbsTime.make());
        frame.setContent(content);
        frame.setScreenBounds(100, 10, 200, 200);
        frame.open();
    }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

    private int daysInMonth;
    private int first;
    private int startColumn;
    private int rowCount;
    private double headHeight;
    private double halfHead;
    private double rowHeight;
    private double colWidth;
    /**
     * -1 means no day is hovered; otherwise it holds a day number from 1 to daysInMonth.
     */
    private int overDay = -1;
    private RectGeom incYear;
    private RectGeom incMonth;
    private RectGeom decYear;
    private RectGeom decMonth;
    /**
     * Compared by identity with the four button rectangles.
     */
    private RectGeom overButton = null;
    private String text;
    BColor textColor = BColor.black;
    BColor overColor = BColor.green;
    /**
     * Callers read these after dialog returns; day is set only when a day is selected.
     */
    public BMonth month;
    public int year;
    public int day;
    boolean selectionMade;

    private static String[] weekdays = new String[7];
    /**
     * Short month names in the default locale, indexed by the BMonth ordinal for the title.
     */
    private static String[] months = new DateFormatSymbols().getShortMonths();
    private static BWeekday firstWeekday = BWeekday.getFirstDayOfWeek(null);
    private static final int BUTTON_SIZE = 16;
    private static BColor bg = BColor.white;
    private static BColor fg = BColor.black;
    static
    {
        // Builds one-letter weekday initials in column order, starting from firstWeekday, so the
        // labels line up with startColumn.
        BWeekday start = firstWeekday;
        for (int i=0; i<7; i++)
        {
            weekdays[i] = start.getShortDisplayTag(null).substring(0, 1);
            start = start.next();
        }
    }

    static final BFont font = Theme.widget().getTextFont();
    static final BFont bold = Theme.widget().getBoldText();
}
