/*
 * Paints the editor's text lines in a fixed-width font and converts between column indices and x
 * pixel offsets within a line. getColumnWidth measures one column; columnToX sums those widths and
 * xToColumn reverses the sum to find a column. paintLine first draws the yellow bracket-match
 * cells and the selection rectangle, then walks the line's segments, using each paintSegment
 * return value to advance x. Colors come from the theme and from the text editor options' color
 * coding.
 */
package javax.baja.ui.text;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.IRectGeom;
import javax.baja.ui.BDropDown;

/**
 * TextRenderer renders the view text and caret.
 *
 */
public class TextRenderer
  extends BTextEditor.TextSupport
{

  /**
   * Create a renderer using the text editor theme font.
   */
  public TextRenderer()
  {
    this(Theme.textEditor().getFixedWidthFont());
  }  

  /**
   * Create a renderer using the specified fixed width font.
   */
  public TextRenderer(BFont font)
  {    
    this.font = font;
    // Only the "." and "m" glyph widths are compared; a font where they differ is rejected with
    // IllegalStateException.
    if (font.width(".") != font.width("m"))
      throw new IllegalStateException("Not fixed width font: " + font.getName());

    // Example: a font height of 15 gives a 14-pixel line cell and a baseline at y=12, with y
    // measured from the top of the line.
    this.cellHeight = font.getHeight() - 1;
    this.baseline = cellHeight - 2;
  }

  public double getLineHeight()
  {
    return cellHeight;
  }

  public double getLineWidth(Line lineInfo)
  {
    return lineInfo.getWidth(font);
  }

  public double getLineWidth(Line lineInfo, int s, int e)
  {
    return lineInfo.getWidth(font, s, e);
  }

  public double getColumnWidth(Line lineInfo, int column)
  {
    // A null line or a column past the buffer end is measured as the width of "m", so columnToX
    // can return positions beyond the line's text.
    if (lineInfo != null && column < lineInfo.buffer.length)
      return font.width(lineInfo.buffer[column]);
    else 
      return font.width("m");
  }

  public double columnToX(Line lineInfo, int column)
  {
    // Sums the widths of all columns before the given one, so column 0 always maps to x=0.
    double x = 0;
    for(int i=0; i<column; ++i)
      x += getColumnWidth(lineInfo, i);
    return x;
  }

  public int xToColumn(Line lineInfo, double x)
  {
    int n = lineInfo.getColumnCountWithoutNewline();
    double w = 0;
    double total = 0;
    for(int i=0; i<n; ++i)
    {
      w = getColumnWidth(lineInfo, i);
      total += w;
      if (total > x)
      {
        // Rounds to the nearer column boundary. Example with 7-pixel columns: x=10 ends in column
        // 1 with total 14; 14-10=4 is not below 3.5, so 1 is returned. For x=11, 3 is below 3.5,
        // so 2 is returned, unless column 1 is the last one.
        if ((total-x) < w/2 && i < n-1) return i+1;
        else return i;
      }
    }
    // Reached when x lies at or beyond the end of the visible text, so the result is the column
    // just after the last visible character.
    return n;
  }

  void paintSpaces(Graphics g, double x, int len)
  {
    double w = font.width(" ");
    for(int i=0; i<len; ++i)
    {
      // Each space is marked by a short line one pixel above the baseline, inset from both edges
      // of its cell.
      g.strokeLine(x+1, baseline-1, x+w-2, baseline-1);
      x += w;
    }
  }

  double paintTab(Graphics g, double x)
  {
    double w = font.width("\t");
    // Draws a diagonal from near the top of the tab cell to just above the baseline, and returns x
    // moved past one tab width.
    g.strokeLine(x+1, 2, x+w-3, baseline-3);
    return x + w;
  }

  void paintNewline(Graphics g, double x, int mod)
  {
    x += 1;
    double y = 2;
    double w = font.width("n") - 2;
    double h = baseline - 3;
    // Modifier bit 1 draws "n" and takes priority over bit 2, which draws "r"; with neither bit
    // set, a box outline is drawn.
    if ((mod & 1) != 0)
      g.drawString("n", x, baseline);
    else if ((mod & 2) != 0)
      g.drawString("r", x, baseline);
    else
      g.strokeRect(x, y, w, h);
  }

  /**
   * Per-line input for paintLine and paintCaret. A selectionStartColumn below zero means the line
   * has no selection, and a selectionEndColumn of Integer.MAX_VALUE makes the selection fill the
   * editor width.
   */
  public static class LineInfo
  {
    public Line line;
    public int lineIndex;
    public int selectionStartColumn;
    public int selectionEndColumn;
  }

  public void paintBackground(Graphics g)
  {
    IRectGeom clip = g.getClipBounds();
    BInsets insets = editor.getInsets();
    double cellHeight = getLineHeight();
    g.setBrush(getBackground());
    // A single-line editor that is not inside a BDropDown paints one fixed 32000-pixel-wide strip
    // of line height plus insets; otherwise only the clip area is filled.
    if (editor.isSingleLine() && !(editor.getParent() instanceof BDropDown))
      g.fillRect(0, 0, 32000, cellHeight+insets.top+insets.bottom);	
    else
      g.fill(clip);
  }

  public void paintLine(Graphics g, LineInfo li)
  {
    Line li2 = li.line;
    char[] buf = li2.buffer;
    Segment[] segments = li2.segments;
    double x = 0;
    int selStart = li.selectionStartColumn;
    int selEnd = li.selectionEndColumn;
    boolean isSelected = selStart >= 0;
    int line = li.lineIndex;

    // paint parity match
    if (matchOpenPos != null)
    {
      // matchClosePos is read whenever matchOpenPos is non-null, so both must be set together.
      if (matchOpenPos.line == line)
      {
        g.setBrush(BColor.yellow);
        double w = getColumnWidth(li.line, matchOpenPos.column);
        g.fillRect(columnToX(li.line, matchOpenPos.column), 0, w, cellHeight);
      }
      if (matchClosePos.line == line)
      {
        g.setBrush(BColor.yellow);
        double w = getColumnWidth(li.line, matchClosePos.column);
        g.fillRect(columnToX(li.line, matchClosePos.column), 0, w, cellHeight);
      }
    }

    // paint selection rectangle
    if (isSelected)
    {
      double w;
      if (selEnd==Integer.MAX_VALUE) w = getEditor().getWidth();
      else w = columnToX(li.line, selEnd) - columnToX(li.line, selStart);
      g.setBrush(getSelectionBackground());
      g.fillRect(columnToX(li.line, selStart), 0, w, cellHeight);
    }

    // paint segments
    g.setFont(font);
    for(int i=0; i<segments.length; ++i)
    {
      Segment seg = segments[i];
      int type = seg.type;
      int mod = seg.modifiers;
      int s = seg.offset;
      int n = seg.length;
      // A segment that lies wholly inside the selection is drawn once, in the selection
      // foreground.
      boolean segSelected = isSelected && selStart <= s && s+n <= selEnd;
      if (segSelected)
      {
        g.setBrush(getSelectionForeground());
        x += paintSegment(g, x, buf, type, mod, s, n);
      }
      else
      {
        g.setBrush(getForeground(seg));
        x += paintSegment(g, x, buf, type, mod, s, n);
        
        // For a partly selected segment, the overlapping part is painted again in the selection
        // foreground. Example: a segment at s=2, n=5 with selection 4..10 gives selS=4 and
        // width=min(3,6)=3, so columns 4 to 6 are redrawn.
        if (isSelected && selStart <= s+n && s <= selEnd)
        {
          int selS = s < selStart ? selStart : s;
          double offset = columnToX(li.line, selS);
          int width = Math.min(n - (selS-s), selEnd - selS);
          double selL = columnToX(li.line, selS+width) - offset;
          g.setBrush(getSelectionForeground());
          paintSegment(g, offset, buf, type, mod, selS, width);
        }
      }      
    }
  }

 /**
  * Get the selection foreground brush.
  */
  public BBrush getSelectionForeground()
  {
    return Theme.textEditor().getSelectionForeground();
  }

 /**
  * Get the selection background brush.
  */
  public BBrush getSelectionBackground()
  {
    return Theme.textEditor().getSelectionBackground();
  }

 /**
  * Get the background brush.
  */
  public BBrush getBackground()
  {
    return Theme.textEditor().getTextBackground(editor);
  }

 /**
  * Given a segment return the brush to use.
  * The default implementation is based on the TextEditorOptions
  * colorCoding property.
  */
  public BBrush getForeground(Segment seg)
  {
    if (getEditor().isEnabled() && getEditor().getParentWidget().isEnabled())
      return BTextEditorOptions.make().getColorCoding().getColor(seg).toBrush();
    else
      return Theme.textEditor().getDisabledTextBrush(getEditor());
  }

  /**
   * Returns the x advance for the segment: spaces advance n space widths, a tab one tab width, and
   * a newline zero.
   */
  double paintSegment(Graphics g, double x, char[] buf, int type, int mod, int s, int n)
  {
    switch(type)
    {
      case 1: // whitespace
        if (getOptions().getShowSpaces()) 
          paintSpaces(g, x, n);
        return font.width(" ") * n;
      case 2: // tab
        if (getOptions().getShowTabs())
          paintTab(g, x);
        return font.width("\t");
      case 3: // newline
        if (getOptions().getShowNewlines())
          paintNewline(g, x, mod);
        return 0;
      default:
        g.drawString(buf, s, n, x, baseline);
        return font.width(buf, s, n);
    }
  }

  public void paintCaret(Graphics g, LineInfo li,int col)
  {
    g.setBrush(inverseBrush);
    // The caret is a 2-pixel-wide bar drawn with an inverting brush at the column's x offset.
    g.fillRect(columnToX(li.line, col), 0, 2, cellHeight-1);
  }


  BFont font;
  double cellHeight;
  double baseline;
  Position matchOpenPos;
  Position matchClosePos;
  /**
   * A single inverse brush, shared by all renderers, is used only for the caret.
   */
  static BBrush inverseBrush = BBrush.makeInverse(BColor.black);
}
