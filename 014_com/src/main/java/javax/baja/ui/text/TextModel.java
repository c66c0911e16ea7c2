package javax.baja.ui.text;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import javax.baja.nre.util.TextUtil;
import javax.baja.ui.event.BWidgetEvent;

/**
 * TextModel holds the parsed lines of text edited by a BTextEditor.
 */
public class TextModel extends BTextEditor.TextSupport
{
  public TextModel()
  {
  }

//////////////////////////////////////////////////////////////////////////
// Lines
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Get the line count.
   */
  public int getLineCount()
  {
    return lines.length;
  }
  
  /**
   * Get the specified line.
   */
  public Line getLine(int n)
  {
    try
    {
      // Out-of-range indices are clamped to the first or last line instead of throwing. The catch
      // only fires if lines is empty.
      if (n >= lines.length) return lines[lines.length-1];
      return (n < 0) ? lines[0] : lines[n];
    }
    catch(ArrayIndexOutOfBoundsException e)
    {
      System.out.println("ERROR TextModel.getLine(" + n + ") length=" + lines.length);
      throw e;
    }
  }

//////////////////////////////////////////////////////////////////////////
// Text
//////////////////////////////////////////////////////////////////////////

  /**
   * Get all the text from the model.
   */
  public String getText()
  {
    // The text is built lazily and cached until the next update clears it.
    if (text == null)
    {
      try
      {
        StringWriter out = new StringWriter();
        write(out);
        text = out.toString();
      }
      catch(IOException e)
      {
        e.printStackTrace();
        throw new IllegalStateException(e.toString());
      }
    }
    return text;
  }

  /**
   * Get the text from start to end inclusive.
   *
   * @throws ArrayIndexOutOfBoundsException if invalid position.
   */
  public String getText(Position start, Position end)
  {
    return new String(getCharArray(start, end));
  }

  /**
   * Get the chars from start to end inclusive.
   */
  public char[] getCharArray(Position start, Position end)
  {
    if (end.compareTo(start) < 0)
      throw new IllegalArgumentException("toPos < fromPos");

    char[] buf   = new char[256];
    int    count = 0;
    for (int q=start.line; q<=end.line; ++q)
    {
      // get line info
      Line line    = getLine(q);
      int lineLen = line.buffer.length;

      // calc parameters to extract from this line
      int c1  = (q == start.line) ? Math.min(start.column, lineLen-1) : 0;
      int c2  = (q == end.line)   ? Math.min(end.column,   lineLen-1) : lineLen-1;
      int len = c2-c1+1;

      // grow buf if necessary
      if (count+len >= buf.length)
      {
        char[] temp = new char[Math.max(count*2, count+len)];
        System.arraycopy(buf, 0, temp, 0, count);
        buf = temp;
      }


      // append to buf
      try
      {
        if (c1 >= 0)
        {
          System.arraycopy(line.buffer, c1, buf, count, len);
          count += len;
        }
      }
      catch(RuntimeException e)
      {
        System.out.println("ERROR: TextModel.getCharArray(" + start + "," + end + ")");
        System.out.println("  q          = " + q);
        System.out.println("  buf.length = " + buf.length);
        System.out.println("  count      = " + count);
        System.out.println("  len        = " + len);
        System.out.println("  lineLen    = " + lineLen);
        System.out.println("  c1         = " + c1);
        System.out.println("  c2         = " + c2);
        System.out.println("  e          = " + e);
        throw e;
      }
    }

    char[] result = new char[count];
    System.arraycopy(buf, 0, result, 0, count);
    return result;
  }

  /**
   * Set all the text for this model.
   */
  public void setText(String val)
  {
    update(val.toCharArray());
    // The given string is cached directly, so getText returns the same instance that was set.
    text = val;
  }

  /**
   * Get the anchor x for navigation.
   */
  public double getAnchorX()
  {
    return anchorX;
  }

  /**
   * Set the anchor x for navigation.
   */
  public void setAnchorX(double x)
  {
    anchorX = x;
  }

  /**
   * Read exactly the specified number of chars
   * from the reader to fill the model.
   */
  public void read(Reader in, int max)
    throws IOException
  {
    char[] buf = new char[max];
    // The loop repeats partial reads until max chars arrive, and the stream ending early is an
    // error.
    for(int i=0, n, size=buf.length; i<size; i+=n)
      if ((n = in.read(buf, i, size-i)) < 0)
        throw new IOException("Unexpected EOF: " + this);
    update(buf);
  }

  /**
   * Read until the reader is fully consumed to fill the model.
   */
  public void read(Reader in)
    throws IOException
  {
    CharArrayWriter out = new CharArrayWriter();
    char[] buf = new char[256];
    for(int n; (n = in.read(buf)) >= 0; out.write(buf, 0, n));
    update(out.toCharArray());
  }

  /**
   * Read the specified array into the model.
   */
  public void read(char[] buf)
  {
    update(buf);
  }

  /**
   * Write out all the text for this model.
   */
  public void write(Writer out)
    throws IOException
  {
    for(int i=0; i<lines.length; i++)
      lines[i].write(out);
  }

//////////////////////////////////////////////////////////////////////////
// Navigation
//////////////////////////////////////////////////////////////////////////

  /**
   * Start position of model (0, 0)
   */
  public Position getStartPosition() { return new Position(0, 0); }

  /**
   * End position of model (max line, max column)
   */
  public Position getEndPosition()
  {
    int ln = getLineCount()-1;
    // The end column is the column count of the last line, one past its last character.
    int cn = getLine(ln).getColumnCount();
    return new Position(ln, cn);
  }

  /**
   * Get the previous valid position or
   * return start position.
   */
  public Position getPrevPosition(Position p)
  {
    // prev char
    int c = p.column-1;
    int l = p.line;

    // if prev char is not on this line, Keep backing up
    // to last char of previous line  (for lines[0] we
    // always return Position(0, 0).
    if (c < 0)
    {
      // Backing up from the first column of line 0 stays at the start position.
      if (l == 0) return getStartPosition();
      l--;
      c = getLine(l).getColumnCount()-1;
    }

    return new Position(l, c);
  }

  /**
   * Get the position of the next column on the same line.
   */
  public Position getNextPosition(Position p)
  {
    return new Position(p.line, p.column+1);
  }

  /**
   * Get the previous word before p.
   */
  public Position getWordLeft(Position p)
  {
    int i = p.line;
    // If the column is in no segment, the search starts after the last segment of the line.
    int s = lines[i].getSegmentIndexAt(p.column);
    if (s == -1) s = lines[i].segments.length;
    else         s++;

    while(true)
    {
      if (--s < 0)
      {
        if (--i < 0) break;
        s = lines[i].segments.length-1;
      }
      Segment seg = lines[i].segments[s];
      if (!seg.isWord()) continue;
      Position pq = new Position(i, seg.offset);
      // A word that starts exactly at p is skipped so repeated calls keep moving left.
      if (pq.equals(p)) continue;
      return pq;
    }
    return getStartPosition();
  }

  /**
   * Get the next word at or after p.
   */
  public Position getWordRight(Position p)
  {
    // check user configuration option to check the end of the word or the
    // beginning of the next word
    boolean tilEnd = editor.getOptions().getWordRightToEndOfWord();

    int i = p.line;
    Line line = getLine(i);
    int s = line.getSegmentIndexAt(p.column);
    if (s == -1) s = lines[i].segments.length;
    else if (tilEnd) { --s; }

    // if stopping at the beginning of the next word and p is in the
    // second to last segment of the line, just return its end early
    if (!tilEnd && s == lines[i].segments.length-2)
    {
      Segment seg = lines[i].segments[s];
      return new Position(i, seg.offset+seg.length);
    }

    while(true)
    {
      // for selection to end of word, I can't go straight there because
      // if the cursor is at the end of a word I want to go to the end of
      // the space/punctuation after
      if (++s >= lines[i].segments.length)
      {
        i++;
        if (i >= lines.length) break;

        s = 0;

        // skip lines with at most one segment
        if (lines[i].segments.length <= 1) continue;
      }
      Segment seg = lines[i].segments[s];
      if (!seg.isWord()) continue;
      return new Position(i, tilEnd ? seg.offset+seg.length : seg.offset);
    }
    return getEndPosition();
  }

//////////////////////////////////////////////////////////////////////////
// Find
//////////////////////////////////////////////////////////////////////////

  /**
   * Find the next match for this FindPattern starting at the
   * current caret position.  Return the position of the first
   * character of the match.  Return null if no match was found.
   */
  public Position findNext(FindPattern pattern)
  {
    // if no pattern, then just return null
    String str = pattern.string;
    if (str == null || str.length() == 0) return null;
    
    Position caret = getEditor().getCaretPosition();
    int c = caret.column;
    int n = str.length();
    for(int line=caret.line; line<lines.length; line++)
    {
      char[] buf = lines[line].buffer;
      // Only the caret line is searched from the caret column; every later line is searched from
      // column 0.
      int offset = pattern.findNext(buf, c, buf.length-c);
      if (offset != -1)
        return new Position(line, offset);
      c = 0;
    }
    return null;
  }

  /**
   * Find the previous match for this FindPattern searching backwards
   * from the current caret position.  Return the position of the first
   * character of the match.  Return null if no match was found.
   */
  public Position findPrev(FindPattern pattern)
  {
    // if no pattern, then just return null
    String str = pattern.string;
    if (str == null || str.length() == 0) return null;
    
    Position caret = getEditor().getCaretPosition();
    int n = str.length();
    for(int line=caret.line; line>=0; line--)
    {
      char[] buf = lines[line].buffer;
      int c = buf.length-n;
      // On the caret line the backward search begins before the caret so a match at the caret is
      // not found again.
      if (line == caret.line && caret.column-1 < buf.length)
        c = caret.column-n-1;
      int offset = pattern.findPrev(buf, c, buf.length-c);
      if (offset != -1)
        return new Position(line, offset);
    }
    return null;
  }

//////////////////////////////////////////////////////////////////////////
// Editing
//////////////////////////////////////////////////////////////////////////

  /**
   * Insert a string at a specified Position and return a
   * new Position representing the first character after
   * the inserted text.
   */
  public Position insert(Position p, String s)
  {
    char[] buf = s.toCharArray();
    return insert(p, buf, 0, buf.length); 
  }

  /**
   * Insert the specified characters at a specified Position and
   * return a new Position representing the first character after
   * the inserted text.
   */
  public Position insert(Position fromPos, char[] chars, int off, int len)
  {
    // get the line's buffer
    if (fromPos.line >= lines.length)
      throw new IllegalArgumentException("Position out of bounds: " + fromPos);
    // The line buffer may be padded out to fromPos.column, so an insert past the end of a line
    // still has room for the characters before the insert column.
    char[] oldChars = lines[fromPos.line].toCharArrayGrowAsNeeded(fromPos.column);

    // create new buffer
    char[] newChars = new char[oldChars.length+len];

    // transfer until fromPos.column
    System.arraycopy(oldChars, 0, newChars, 0, fromPos.column);

    // insert text
    System.arraycopy(chars, off, newChars, fromPos.column, len);

    // transfer more
    int n2 = fromPos.column+len;
    if (oldChars.length > fromPos.column)
      System.arraycopy(oldChars,
                       fromPos.column,
                       newChars,
                       n2,
                       oldChars.length-fromPos.column);

    // now that we have created new char array to use,
    // use splice() to change text and reparse model
    splice(fromPos.line, 1, newChars);

    // calculate and return new position past inserted text
    int line = fromPos.line;
    int col  = fromPos.column;
    // The returned position walks len characters forward through the reparsed lines, so inserted
    // newlines move it onto the following lines.
    for(int i=0; i<len; i++)
    {
      if (line >= lines.length) break;
      if (++col >= lines[line].buffer.length) { line++; col=0; }
    }

    // if past end return end position
    if (line >= lines.length) return getEndPosition();

    // return new position
    return new Position(line, col);
  }

  /**
   * Remove the text from Positions from through to inclusive.
   */
  public void remove(Position fromPos, Position toPos)
  {
    if (toPos.compareTo(fromPos) < 0)
      throw new IllegalArgumentException("toPosition < fromPosition");

    // Get the start and end lines from which we will
    // extract text. Get char arrays from those lines.
    Line startLine = lines[fromPos.line];
    Line endLine   = lines[toPos.line];
    char[] startLineChars = startLine.toCharArrayGrowAsNeeded(fromPos.column);
    char[] endLineChars   = endLine.toCharArrayGrowAsNeeded(toPos.column);

    // Extract from start line from 0 to fromPos.column,
    // and extract from end line from toPos.column+1 to end of line.
    // Use those line fragments to form the result text.
    int p1  = fromPos.column;
    // len is the tail of the end line after toPos.column. For example, a line of 10 chars with
    // toPos.column 3 keeps 6 chars.
    int len = endLineChars.length-toPos.column-1;
    // Negative sizes leave the model unchanged and return without error.
    if (p1+len < 0) return;
    char[] newChars = new char[p1+len];
    if (p1 < 0 || len < 0) return;
    System.arraycopy(startLineChars, 0, newChars, 0, p1);
    System.arraycopy(endLineChars, toPos.column+1, newChars, fromPos.column, len);

    // Use splice to reparse with this new text
    splice(fromPos.line, toPos.line-fromPos.line+1, newChars);
  }

  /**
   * Replaces lineCount lines starting at startLine with the lines parsed from chars, then
   * recomputes metrics and notifies the editor through update.
   */
  private void splice(int startLine, int lineCount, char[] chars)
  {
    int newline = '\n';

    // 1. Code assumes that `chars` array includes the full final line of the text,
    //    so if the last char in `chars` is not a newline we add the next line
    //    to the replacement txt and the lines to replace.
    // 2. Code checks to see if the replacement text ends with a \n, but the last line is
    //    replaced. When this can occur, the parser will not add and empty last line.
    //    Instead add this empty last line manually.
    if ((chars.length == 0 || chars[chars.length-1] != newline) && startLine+lineCount < this.lines.length)
    {
      Line line = this.lines[startLine+lineCount];
      {
        char[] temp = new char[chars.length + line.buffer.length];
        System.arraycopy(chars, 0, temp, 0, chars.length);
        System.arraycopy(line.buffer, 0, temp, chars.length, line.buffer.length);
        chars = temp;
      }
      lineCount++;
    }

    // Parse the replacing chars array into an array of lines
    Line[] replacing = getParser().parse(chars);

    // The parser will not add an empty last line for us, so do this
    // manually.
    if (replacing[replacing.length-1].endsWithNewline() && startLine+lineCount >= this.lines.length)
    {
      Line[] temp = new Line[replacing.length+1];
      System.arraycopy(replacing, 0, temp, 0, replacing.length);
      temp[replacing.length] = new Line(new char[0], new Segment[0]);
      replacing = temp;
    }

    // With equal line counts the lines are overwritten in place and the array is not reallocated.
    if (lineCount == replacing.length)
    {
      for(int i=0; i<replacing.length; i++)
        this.lines[i+startLine] = replacing[i];
    }
    // number of lines to replace != number of replacement lines
    else
    {
      // The new array keeps lines before startLine, the replacement lines, then the lines after
      // the replaced range. For example, 10 lines with 2 replaced by 3 gives 11.
      Line[] temp = new Line[this.lines.length+replacing.length-lineCount];
      System.arraycopy(this.lines, 0, temp, 0, startLine);
      System.arraycopy(replacing, 0, temp, startLine, replacing.length);
      System.arraycopy(this.lines,
                       startLine+lineCount,
                       temp,
                       startLine+replacing.length,
                       this.lines.length-startLine-lineCount);
      this.lines = temp;
    }

    update(this.lines);
  }

//////////////////////////////////////////////////////////////////////////
// Selection
//////////////////////////////////////////////////////////////////////////

  /**
   * Invoke the BCommand named cut to cut the selected text
   */
  public void cut()
  {
    getCommandFactory().make("cut").invoke();
  }

  /**
   * Invoke the BCommand named copy to copy the selected text to the
   * system clipboard
   */
  public void copy()
  {
    getCommandFactory().make("copy").invoke();
  }

  /**
   * Invoke the BCommand named paste to replace the selected text with the
   * text in the system clipboard, or put the text in clipboard there if
   * there is no selection
   */
  public void paste()
  {
    getCommandFactory().make("paste").invoke();
  }

  /**
   * Return the text contained in the current selection range
   */
  public String getSelectedText()
  {
    if (getSelection().isEmpty()) return null;

    Position start = getSelection().getStart();
    Position end = getSelection().getEnd();
    // The selection end is exclusive, so it is moved back one position before the inclusive
    // extraction.
    return getText(start, getPrevPosition(end));
  }

  /**
   * Return the chars contained in the current selection range
   */
  public char[] getSelectedCharArray()
  {
    if (getSelection().isEmpty()) return null;

    Position start = getSelection().getStart();
    Position end = getSelection().getEnd();
    return getCharArray(start, getPrevPosition(end));
  }

//////////////////////////////////////////////////////////////////////////
// Update
//////////////////////////////////////////////////////////////////////////

  protected void update(char[] buf)
  {
    update(getParser().parse(buf));
  }

  protected void update(Line[] lines)
  {
    BTextEditor e = getEditor();
    boolean isSingleLine = e.isSingleLine();

    // Install the new lines before anything else, because getEndPosition and walkLines both read
    // this.lines.
    this.lines = lines;

    // traverse the whole text only when multi line
    text = null;
    // Snapshot the metrics before walkLines so a change in preferred size can be detected and
    // trigger relayout instead of a cheap repaint.
    double oldw = prefWidth;
    double oldh = prefHeight;
    // Single-line editors skip the metrics walk, so textLength, prefWidth and prefHeight keep
    // their previous values there.
    if (!isSingleLine) walkLines(lines);

    // make sure the caret position isn't out of bounds
    Position endPos = getEndPosition();
    // An edit can shrink the text below the caret, so the caret is clamped to the end position
    // before repainting.
    if (e.getCaretPosition().compareTo(endPos) > 0)
    {
      e.moveCaretPosition(endPos);
    }

    // A repaint is enough when the preferred size did not change or the editor is single-line;
    // otherwise layout must be recomputed.
    if ((oldw == prefWidth && oldh == prefHeight) || isSingleLine)
      e.repaint();
    else
      e.relayout();

    // Listeners are notified before textModified so a subclass hook sees the model after all
    // listeners have run.
    e.fireTextModified(new BWidgetEvent(1, getEditor()));
    textModified();
  }

  /**
   * Notification that that text has changed.  All event listeners have already
   * been notified and the calculation of all widths and heights has completed
   */
  protected void textModified()
  {
  }

  /**
   * Loop through all the Lines one time to cache metrics.
   */
  private void walkLines(Line[] lines)
  {
    // local vars
    int numLines    = lines.length;
    TextRenderer r  = getRenderer();
    Segment openBlockComment = null;
    Segment lineComment = null;
    Segment openStringLiteral = null;
    char stringType = 0;
    char bufs[];
    Segment segs[];
    Segment s;
    int cMods = 0;

    // mask that clears the newline, comment and string literal bits
    int c80 = ~0x1E7;

    int i, q;

    // calculate bit that represents the newline
    // style used in 0th line of this file
    int mNewline = 0x0001;
    if (lines[0].segments.length > 0)
    {
      // get last segment of non-empty line
      Segment lastSeg = lines[0].segments[lines[0].segments.length-1];

      // mask newline bit
      if      (lastSeg.isNewlineR())  mNewline = 0x0002;
      else if (lastSeg.isNewlineRN()) mNewline = 0x0004;
    }

    // walk lines and segments
    int textLen = 0;
    // The preferred width is never below 10.0, even when the text is empty.
    double maxWidth = 10.0;
    for(q=0; q<numLines; ++q)
    {
      // tables
      segs  = lines[q].segments;
      bufs  = lines[q].buffer;
      textLen += bufs.length;
      maxWidth = Math.max(maxWidth, r.getLineWidth(lines[q]));

      // loop through segments in row
      for(i=0; i<segs.length; ++i)
      {
        s = segs[i];
        int type = s.type;

        // zero out bits in this set
        s.modifiers &= c80;

        // set newline bit on newline segments
        if (type == 3)
          s.modifiers |= mNewline;

        // A block comment stays open across lines until a type 12 segment, while line comments and
        // string literals are reset at the end of each line.
        if (openBlockComment != null)
        {
          s.modifiers |= cMods;
          // end of block comment
          if (type == 12)
            { openBlockComment = null; cMods = 0; }
        }
        else if (lineComment != null)
        {
          s.modifiers |= cMods;
        }
        else if (openStringLiteral != null)
        {
          s.modifiers |= cMods;
          // closing quote of the same kind
          if (type == 9 && bufs[s.offset] == stringType)
            { openStringLiteral = null; cMods = 0; }
        }
        // check for the start of a block comment
        else if (type == 11)
        {
          openBlockComment = s;
          cMods = 0x0080;
          if (s.isNonJavadoc()) cMods |= 0x0100;
          s.modifiers |= cMods;
        }
        // check for the start of a line comment
        else if (type == 10)
        {
          lineComment = s;
          cMods = 0x0040;
          s.modifiers |= cMods;
        }
        // check for the start of a string literal
        else if (type == 9)
        {
          openStringLiteral = s;
          stringType = bufs[s.offset];
          cMods = 0x0020;
          s.modifiers |= cMods;
        }
      }

      // line comments and string literals end with the line
      lineComment       = null;
      openStringLiteral = null;
    }

    // set metrics since walk was successful
    this.textLength = textLen;
    this.prefWidth = maxWidth;
    // The preferred height assumes every line has the same renderer line height.
    this.prefHeight = numLines * r.getLineHeight();
  }

//////////////////////////////////////////////////////////////////////////
// Debug
//////////////////////////////////////////////////////////////////////////

  public int getTextLength()
  {
    return textLength;
  }

  public double getPreferredWidth()
  {
    return prefWidth;
  }

  public double getPreferredHeight()
  {
    return prefHeight;
  }

  /**
   * Dump the lines of this model to standard out.
   */
  public void dump()
  {
    PrintWriter out = new PrintWriter(System.out);
    dump(out);
    out.flush();
  }

  /**
   * Dump up to the first 20 lines of this model to the writer.
   */
  public void dump(PrintWriter out)
  {
    for(int i=0; i<lines.length && i<20; i++)
      dump(out, i, lines[i]);
  }

  void dump(PrintWriter out, int lineNo, Line line)
  {
    // Line numbers are padded to three chars so the dumped text lines up for small line numbers.
    out.println(TextUtil.padRight(lineNo+": ", 3) + toString(line.buffer));
    Segment[] seg = line.segments;
    for(int i=0; i<seg.length; i++)
      out.println("   " + seg[i]);
  }

  public static String toString(char[] b)
  {
    if (b == null) return "null";
    StringBuffer s = new StringBuffer();
    for(int i=0; i<b.length; i++)
    {
      char c = b[i];
      if      (c == '\n') s.append("\\n");
      else if (c == '\r') s.append("\\r");
      else                s.append(c);
    }
    return s.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////
  
  private String text;
  private Line[] lines = { new Line(new char[0], new Segment[0]) };
  double prefWidth, prefHeight;
  int textLength = 0;
  double anchorX = 0;
}
