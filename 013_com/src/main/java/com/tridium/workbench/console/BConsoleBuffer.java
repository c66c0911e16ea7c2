/*
 * Keeps a fixed window of 500 console lines and draws the newest at the bottom of a scrolling
 * widget. Each append shifts the whole array up one slot, so the newest line is always at the last
 * index and index 0 is dropped. Command echoes become break lines; other output is parsed into ord
 * lines, file-location lines or plain lines. The console's scroll bar position picks the slice to
 * paint, and yToLine maps mouse positions back to array indexes so clicks on file or ord lines
 * reach console.show and over-wide lines get bubble help.
 */
package com.tridium.workbench.console;

import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.Theme;

import java.io.File;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BScrollBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.event.BMouseEvent;

/**
 * This class is used to buffer the history in the console.
 * Note that the entries are in buffer order.  Thus, the highlight
 * is relative to the entries.  When mapping to screen coordinates
 * you need to adjust the highlight index for screen position of the
 * scroll bar.
 */
public class BConsoleBuffer
  extends BWidget
{

  public static final Type TYPE = Sys.loadType(BConsoleBuffer.class);
  public Type getType() { return TYPE; }

  public BConsoleBuffer()
  {
    // A buffer can't work without its owning console, so the no-argument form is refused.
    throw new IllegalStateException();
  }

  public BConsoleBuffer(BConsole console)
  {
    this.console = console;
    font = Theme.textEditor().getFont();

    // Slots stay null until 500 lines have been appended, and new lines fill from the bottom;
    // paint, hover and click handling all skip null slots.
    lines = new Line[500];  // once we reach this many lines, always this many lines

    // One row pitch is shared by layout, painting and yToLine, so all three agree on which index
    // sits at a given height.
    cellHeight = font.getHeight();
  }

///////////////////////////////////////////////////////////////
// Append
///////////////////////////////////////////////////////////////

  public void append(String line, boolean isSrc)
  {
    final Line cur;

    // create the next line to append
    if (isSrc)
    {
      // A source line starts a new command and clears the highlight; topOfLastCommand, next and
      // prev treat break lines as the start of the latest output.
      cur = new BreakLine(line);
      highlight = -1;
    }
    else
    {
      cur = captureLine(line);
    }

    // shift everything up
    System.arraycopy(lines, 1, lines, 0, lines.length-1);
    // The arraycopy drops index 0, so every stored index moves down by one; highlight is then
    // decremented to keep pointing at the same line, and a highlight of 0 becomes -1.
    lines[lines.length-1] = cur;

    // adjust highlight
    if (highlight != -1) highlight--;
    repaint();
  }

  /**
   * Tries ord||text first, then five colon-separated fields, then file:line; any parse failure
   * falls back to an unchanged plain Line.
   */
  private Line captureLine(String orgLine)
  {
    try
    {
      // default
      String line = orgLine;
      File   file = null;
      int    l1   = 0;
      int    c1   = 0;
      int    l2   = 0;
      int    c2   = 0;

      // check for an Ord || line
      OrdLine ordLine = OrdLine.make(line);
      if (ordLine != null) return ordLine;

      // check for one of these formats
      //   file:line:col-line:col: text
      //   file:line:col-line:col:+len: text
      //   file:line:col: text
      int end;
      // The search starts at index 4, so a colon in the first four characters (for example after a
      // drive letter) stays part of the file name.
      end = line.indexOf(':', 4); int pos1 = end;
      // Once a colon is missing, every later position stays -1, so pos5 > 0 means five colons were
      // found and pos2 > 0 means two.
      end = end < 0 ? -1 : line.indexOf(':', end+1);  int pos2 = end;
      end = end < 0 ? -1 : line.indexOf(':', end+1);  int pos3 = end;
      end = end < 0 ? -1 : line.indexOf(':', end+1);  int pos4 = end;
      end = end < 0 ? -1 : line.indexOf(':', end+1);  int pos5 = end;

      // try file:line:col-line:col[+len]
      if (pos5 > 0)
      {
        try
        {
          file = new File(line.substring(0,pos1));
          // Example: "src/A.java:12:5:12:9: msg" gives l1=12, c1=5, l2=12, c2=10 and the display
          // text "A.java:12:5: msg"; a non-numeric field throws and is swallowed, leaving the
          // file:line attempt.
          l1   = Integer.parseInt(line.substring(pos1+1, pos2));
          c1   = Integer.parseInt(line.substring(pos2+1, pos3));
          l2   = Integer.parseInt(line.substring(pos3+1, pos4));
          c2   = Integer.parseInt(line.substring(pos4+1, pos5)) + 1;
          // The +2 skips the fifth colon and the single space after it.
          line = line.substring(pos5 + 2);
          StringBuffer s = new StringBuffer();
          s.append(file.getName()).append(":").append(l1).append(":")
           .append(c1).append(": ").append(line);
          line = s.toString();
          return new FileLine(line, file, l1, c1, l2, c2);
        }
        catch(Exception e) {}
      }

      // otherwise just file:line:
      if (pos2 > 0)
      {
        file = new File(line.substring(0, pos1));
        l1 = Integer.parseInt(line.substring(pos1+1, pos2));
        // The +2 skips the second colon and one following character, assumed to be a space.
        line = line.substring(pos2+2);
        StringBuffer s = new StringBuffer();
        s.append(file.getName()).append(":").append(l1).append(": ").append(line);
        line = s.toString();
        // No column data is available here, so the span is line l1 from column 1 to 75; example
        // "Foo.java:7: bad" gives l1=7 and text "Foo.java:7: bad".
        return new FileLine(line, file, l1, 1, l1, 75);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // default emit as is
    return new Line(orgLine);
  }

///////////////////////////////////////////////////////////////
// Accessors
///////////////////////////////////////////////////////////////

  public FileLine getFileLine(int index)
  {
    // The index must hold a FileLine; any other line type throws ClassCastException.
    return (FileLine)lines[index];
  }

  public int topOfLastCommand()
  {
    // Scanning from the newest entry returns the most recent command echo, or -1 if none is in the
    // buffer.
    for(int i = lines.length-1; i >= 0; --i)
      if (lines[i] instanceof BreakLine) return i;
    return -1;
  }

  /**
   * Starts after the highlight, or after the last break line when nothing is highlighted, and
   * returns the next FileLine index or -1; it doesn't move the highlight itself.
   */
  public int next()
  {
    int last = highlight;
    if (last == -1) last = topOfLastCommand();
    if (last == -1) return -1;
    for(int i = last+1; i < lines.length; ++i)
      if (lines[i] instanceof FileLine) return i;
    return -1;
  }

  public int prev()
  {
    int last = highlight;
    int min  = topOfLastCommand();
    // Needs both a highlight and a break line; the backward search stops above the break, so it
    // stays within the latest command's output.
    if (last == -1 || min == -1) return -1;
    for(int i = last-1; i > min; --i)
      if (lines[i] instanceof FileLine) return i;
    return -1;
  }

///////////////////////////////////////////////////////////////
// Layout
///////////////////////////////////////////////////////////////

  /**
   * Layout to scroll bar
   */
  public void doLayout(BWidget[] kids)
  {
    // Number of whole rows that fit in the widget.
    int j = (int)(getHeight() / cellHeight);
    BScrollBar sb = console.scrollBar;
    int i = lines.length;
    // If the visible range reaches the end of the array, the position is moved back by extent+1;
    // example: extent 20 at position 490 becomes 469.
    sb.setExtent(j);
    sb.setBlockIncrement(j);
    if (sb.getPosition() + sb.getExtent() >= i)
      sb.setPosition(sb.getPosition() - sb.getExtent() - 1);
  }

  public int yToLine(double y)
  {
    double h = getHeight();
    if (y < 0) return -1;
    if (y > h) return -1;
    // Rows are counted up from the bottom edge; example: h=100, cellHeight=10, position 480 gives
    // index 490 at y=95 and 481 at y=5.
    int line = console.scrollBar.getPosition() +
               (int)(h/cellHeight) - (int)((h-y)/cellHeight);
    if (line < 0) return -1;
    if (line >= lines.length) return -1;
    return line;
  }

  public boolean isOffscreen(Line line)
  {
    // Decides whether hovering shows the full text in a bubble.
    return font.width(line.text) >= getWidth();
  }

///////////////////////////////////////////////////////////////
// Paint
///////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    // erase background
    g.setBrush(Theme.widget().getWindowBackground(this));
    g.fillRect(0, 0, getWidth(), getHeight());

    // paint lines
    g.setFont(font);
    g.setBrush(Theme.widget().getWindowForeground(this));

    double w = getWidth();
    double h = getHeight();
    int start = console.scrollBar.getPosition();
    int count = (int)(h/cellHeight);
    // The leftover height above the whole rows, so rows are bottom-aligned and row c=0 falls
    // mostly above the top edge; the loop paints count+1 rows.
    double y = h - (count*cellHeight);
    for(int c=0; c<=count; ++c)
    {
      int i = c + start;
      if (i < 0) continue;
      if (i>=lines.length) continue;
      Line line = lines[i];
      // Upper edge of the cell, used by the highlight fill and the break rule.
      double top = y + (c-1)*cellHeight;

      // draw line
      if (line != null)
      {
        if (i == highlight)
        {
          g.setBrush(BColor.yellow);
          g.fillRect(0, top, w, cellHeight);
          g.setBrush(Theme.widget().getWindowForeground(this));
        }
        if (line.isBreak())
        {
          g.setBrush(BColor.make(192, 192, 192));
          g.strokeLine(0, top, w, top);
          g.setBrush(Theme.widget().getWindowForeground(this));
        }
        // The baseline sits 3 pixels above the bottom of the cell.
        g.drawString(line.text, 3, y+(c*cellHeight) - 3);
      }
    }
  }

///////////////////////////////////////////////////////////////
// StyleSelector
///////////////////////////////////////////////////////////////

  public String getStyleSelector() { return "console"; }

///////////////////////////////////////////////////////////////
// Mouse Interface
///////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent event)
  {
    // A press anywhere in the history returns focus to the entry field.
    console.entry.requestFocus();
  }

  public void mouseReleased(BMouseEvent event)
  {
    int line = yToLine(event.getY());
    if (line != -1)
    {
      // Only file and ord lines are clickable, and console.show receives the array index.
      if ((lines[line] instanceof FileLine) ||
           (lines[line] != null) && lines[line].isOrd())
      {
        console.show(line);
      }
    }
  }

  public void mouseMoved(BMouseEvent event)
  {
    if (hoverPoint != null)
    {
      // The bubble closes once the pointer drifts more than 4 pixels on either axis from where the
      // hover began.
      double dx = (int)Math.abs(hoverPoint.x - event.getX());
      double dy = (int)Math.abs(hoverPoint.y - event.getY());
      if (dx > 4 || dy > 4)
      {
        UiEnv.get().closeBubbleHelp();
        resetHover();
        hoverPoint = null;
      }
    }
  }
  public void mouseExited(BMouseEvent event)
  {
    UiEnv.get().closeBubbleHelp();
    resetHover();
    hoverPoint = null;
  }

  public void mouseHover(BMouseEvent event)
  {
    Point mousePoint = new Point(event.getX(), event.getY());
    // A copy is kept as the drift anchor, because mousePoint is moved 18 pixels down to place the
    // bubble.
    hoverPoint = new Point(mousePoint);

    int line = yToLine(event.getY());
    if (line == -1) return;
    if (lines[line] == null) return;
    // Lines that fit the widget get no bubble.
    if (!isOffscreen(lines[line])) return;
    String text = lines[line].text;
    mousePoint.y += 18;
    UiEnv.get().openBubbleHelp(this, mousePoint.x, mousePoint.y, text);
  }
  /**
   * Null when no hover anchor is active.
   */
  Point hoverPoint;

///////////////////////////////////////////////////////////////
// BOrdLine
///////////////////////////////////////////////////////////////

  static class OrdLine
    extends Line
  {
    protected OrdLine(String text, BOrd ord)
    {
      super(text);
      this.ord = ord;
    }

    /**
     * Returns null when the text has no "||"; otherwise it displays the text before "|view:" (or
     * the ord's string form) plus " -- " and the text after "||"; example "X||hello" shows the
     * ord, " -- hello".
     */
    public static OrdLine make(String line)
    {
      // try ord||text
      int index = line.indexOf("||");
      StringBuffer buf = new StringBuffer();
      String text = "";
      BOrd ord = null;
      if (index < 0) return null;
      ord = BOrd.make(line.substring(0, index));
      text = line.substring(index + 2);
      index = line.indexOf("|view:");
      if (index > 0) buf.append(line.substring(0, index));
      else buf.append(ord.toString());
      buf.append(" -- ").append(text);
      line = buf.toString();
      return new OrdLine(line, ord);
    }

    public BOrd getOrd()
    {
      return ord;
    }

    public HyperlinkInfo getHyperlinkInfo()
    {
      return new HyperlinkInfo(ord);
    }

    BOrd ord;
  }

///////////////////////////////////////////////////////////////
// BLine
///////////////////////////////////////////////////////////////

  /**
   * Line represents an individual row
   * of text in the buffer
   */
  static class Line
  {
    public Line(String text) { this.text = text; }
    public boolean isBreak() { return false; }
    public boolean isOrd() { return this instanceof OrdLine; }
    /**
     * Both the drawn string and the string measured by isOffscreen.
     */
    public final String text;
  }

///////////////////////////////////////////////////////////////
// BBreakLine
///////////////////////////////////////////////////////////////

  /**
   * BreakLine is the start of a new command execution
   */
  static class BreakLine
    extends Line
  {
    public BreakLine(String text) { super(text); }
    public boolean isBreak() { return true; }
  }

///////////////////////////////////////////////////////////////
// BFileLine
///////////////////////////////////////////////////////////////

  /**
   * FileLine represents a line which should be processed
   * when the user clicks on it.
   */
  static class FileLine
    extends Line
  {
    /**
     * Holds a source span from line1:col1 to line2:col2 for console.show to use.
     */
    public FileLine(String text,
                    File file,
                    int line1, int col1,
                    int line2, int col2)
    {
      super(text);
      this.file  = file;
      this.line1 = line1;
      this.col1  = col1;
      this.line2 = line2;
      this.col2  = col2;
    }

    public final File file;
    public final int line1;
    public final int col1;
    public final int line2;
    public final int col2;
  }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  BConsole console;
  /**
   * Newest entry at the last index; earlier slots are null until filled.
   */
  Line[] lines;
  BFont font;
  double     cellHeight;    // height of cell
  /**
   * Index into lines, or -1 for none; append keeps it on the same entry as lines shift.
   */
  int highlight = -1;
}
