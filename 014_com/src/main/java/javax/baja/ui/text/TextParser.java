package javax.baja.ui.text;

import java.util.ArrayList;

/**
 * TextParser splits the characters of a TextModel into lines and each
 * line into segments. This base class knows whitespace, newlines and
 * words; subclasses override nextSegment to color code a language.
 */
public class TextParser
  extends BTextEditor.TextSupport
{

////////////////////////////////////////////////////////////////
// Parse
////////////////////////////////////////////////////////////////

  /**
   * Parse the characters into lines. A line keeps its newline characters.
   * No empty line follows a trailing newline; empty input gives one empty line.
   */
  public Line[] parse(char[] buf)
  {
    // Parse state lives in fields, so one parser must not run two parses at once.
    buffer = buf;
    pos = 0;
    lineStart = 0;
    load();

    ArrayList lines = new ArrayList();
    ArrayList segs = new ArrayList();
    while (pos < buf.length)
    {
      segmentStart = pos;
      Segment s = nextSegment();
      // a segment must consume something, else the parse would never end
      if (pos == segmentStart)
      {
        advance();
        s = newSegment(Segment.TEXT);
      }
      segs.add(s);
      // A line ends right after its newline segment, so the newline stays with that line and
      // lineStart moves past it.
      if (s.type == Segment.NEWLINE)
      {
        lines.add(makeLine(lineStart, pos, segs));
        segs.clear();
        lineStart = pos;
      }
    }
    // "a\nb" gives "a\n" and "b", "a\n" gives only "a\n", and empty input gives one empty line.
    if (lineStart < buf.length || lines.size() == 0)
      lines.add(makeLine(lineStart, buf.length, segs));

    // The buffer is released so the parser does not hold on to the text after parse.
    buffer = null;
    return (Line[])lines.toArray(new Line[lines.size()]);
  }

  private Line makeLine(int start, int end, ArrayList segs)
  {
    char[] chars = new char[end-start];
    System.arraycopy(buffer, start, chars, 0, chars.length);
    return new Line(chars, (Segment[])segs.toArray(new Segment[segs.size()]));
  }

  /**
   * Return the segment starting at segmentStart, advancing past it.
   * The default splits whitespace, newlines, words and single other characters.
   */
  protected Segment nextSegment()
  {
    Segment s = parseWhitespace();
    if (s != null) return s;

    if (Character.isLetterOrDigit((char)current) || current == '_')
    {
      while (Character.isLetterOrDigit((char)current) || current == '_')
        if (!advance()) break;
      return newSegment(Segment.TEXT, Segment.MOD_WORD);
    }

    // Any other character becomes a text segment of its own.
    advance();
    return newSegment(Segment.TEXT);
  }

////////////////////////////////////////////////////////////////
// Helpers for subclasses
////////////////////////////////////////////////////////////////

  /**
   * Parse spaces, one tab, or one newline ("\n", "\r\n" or "\r") at
   * the current character, or return null if it is none of those.
   */
  protected Segment parseWhitespace()
  {
    if (current == ' ')
    {
      while (current == ' ')
        if (!advance()) break;
      return newSegment(Segment.SPACES);
    }
    if (current == '\t')
    {
      advance();
      return newSegment(Segment.TAB);
    }
    if (current == '\n')
    {
      advance();
      return newSegment(Segment.NEWLINE, Segment.MOD_NEWLINE_N);
    }
    if (current == '\r')
    {
      // "\r\n" is one newline segment of length 2, matching what Line counts as its newline.
      if (next == '\n')
      {
        advance();
        advance();
        return newSegment(Segment.NEWLINE, Segment.MOD_NEWLINE_RN);
      }
      advance();
      return newSegment(Segment.NEWLINE, Segment.MOD_NEWLINE_R);
    }
    return null;
  }

  /**
   * Move to the next character. Return false if the end of the buffer is reached.
   */
  protected boolean advance()
  {
    // pos stops at buffer.length, so calling this at the end only reloads the -1 values.
    if (pos < buffer.length) pos++;
    load();
    return pos < buffer.length;
  }

  /**
   * If the characters at the current position are s, advance past them and return true.
   */
  protected boolean isCurrent(String s)
  {
    int n = s.length();
    // A match that would run past the end fails without reading past the buffer.
    if (pos+n > buffer.length) return false;
    for (int i=0; i<n; ++i)
      if (buffer[pos+i] != s.charAt(i)) return false;
    // Advancing one character at a time keeps current, next, last and lastLast loaded.
    for (int i=0; i<n; ++i) advance();
    return true;
  }

  /**
   * Make a segment of the type from segmentStart to the current position.
   */
  protected Segment newSegment(int type)
  {
    return newSegment(type, 0);
  }

  /**
   * Make a segment of the type and modifiers from segmentStart to the current position.
   * Its offset is the column within the line.
   */
  protected Segment newSegment(int type, int modifiers)
  {
    // The offset is relative to lineStart. For example, a line starting at 10 and a segment from
    // 14 to 17 give offset 4 and length 3.
    return new Segment(type, modifiers, segmentStart-lineStart, pos-segmentStart);
  }

  private void load()
  {
    char[] b = buffer;
    int p = pos;
    current  = p   < b.length ? b[p]   : -1;
    next     = p+1 < b.length ? b[p+1] : -1;
    // last and lastLast are -1 before the start of the buffer as well as past its end.
    last     = p-1 >= 0 && p-1 < b.length ? b[p-1] : -1;
    lastLast = p-2 >= 0 && p-2 < b.length ? b[p-2] : -1;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** The whole buffer being parsed. */
  protected char[] buffer;
  /** Index in buffer where the segment being parsed starts. */
  protected int segmentStart;
  /** The current, following and two previous characters; -1 past either end. */
  protected int current;
  protected int next;
  protected int last;
  protected int lastLast;

  private int pos;
  private int lineStart;
}
