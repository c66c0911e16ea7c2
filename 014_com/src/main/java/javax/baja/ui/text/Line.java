package javax.baja.ui.text;

import java.io.IOException;
import java.io.Writer;

import javax.baja.gx.BFont;

/**
 * Line is one line of a TextModel: its characters, including the
 * trailing newline if any, and the segments the parser split them into.
 */
public class Line
{
  /**
   * The arrays are stored as given, not copied. Segment offsets are columns within buffer.
   */
  public Line(char[] buffer, Segment[] segments)
  {
    this.buffer = buffer;
    this.segments = segments;
  }

  /**
   * Number of columns, counting the newline characters.
   */
  public int getColumnCount()
  {
    return buffer.length;
  }

  /**
   * Number of columns, not counting a trailing "\n", "\r" or "\r\n".
   */
  public int getColumnCountWithoutNewline()
  {
    return buffer.length - newlineLength();
  }

  /**
   * Return if the line ends with a newline.
   */
  public boolean endsWithNewline()
  {
    return newlineLength() > 0;
  }

  /**
   * "\r\n" counts as 2 and a lone "\n" or "\r" as 1. For example, "ab\r\n" has 4 columns, 2 of
   * them without the newline.
   */
  private int newlineLength()
  {
    int n = buffer.length;
    if (n == 0) return 0;
    if (buffer[n-1] == '\n') return (n > 1 && buffer[n-2] == '\r') ? 2 : 1;
    if (buffer[n-1] == '\r') return 1;
    return 0;
  }

  /**
   * Get the index of the segment holding the column, or -1 if none does.
   */
  public int getSegmentIndexAt(int column)
  {
    for (int i=0; i<segments.length; ++i)
    {
      Segment s = segments[i];
      // A segment covers columns offset up to offset+length, end excluded, so a zero length
      // segment holds no column.
      if (s.offset <= column && column < s.offset+s.length) return i;
    }
    return -1;
  }

  /**
   * Get the segment holding the column; a column past the end gives
   * the last segment, and a line without segments gives an empty text segment.
   */
  public Segment getSegmentAt(int column)
  {
    int i = getSegmentIndexAt(column);
    if (i >= 0) return segments[i];
    if (segments.length > 0) return segments[segments.length-1];
    // The empty segment starts at the asked column, so callers still get an offset to work with.
    return new Segment(Segment.TEXT, column, 0);
  }

  /**
   * Get a copy of the characters, padded with spaces before any
   * newline so that the column is within the line.
   */
  public char[] toCharArrayGrowAsNeeded(int column)
  {
    int len = getColumnCountWithoutNewline();
    if (column <= len)
    {
      char[] copy = new char[buffer.length];
      System.arraycopy(buffer, 0, copy, 0, buffer.length);
      return copy;
    }
    // The newline is moved to the end after the padding. For example, "ab\n" at column 5 gives len
    // 2, nl 1 and "ab   \n" of length 6.
    int nl = buffer.length - len;
    char[] grown = new char[column + nl];
    System.arraycopy(buffer, 0, grown, 0, len);
    for (int i=len; i<column; ++i) grown[i] = ' ';
    System.arraycopy(buffer, len, grown, column, nl);
    return grown;
  }

  /**
   * Get a copy of this line without its trailing newline.
   */
  public Line stripNewline()
  {
    int len = getColumnCountWithoutNewline();
    // With no newline this line itself is returned, not a copy.
    if (len == buffer.length) return this;
    char[] b = new char[len];
    System.arraycopy(buffer, 0, b, 0, len);
    int n = 0;
    Segment[] segs = new Segment[segments.length];
    for (int i=0; i<segments.length; ++i)
    {
      Segment s = segments[i];
      // Segments starting at or after the newline columns are dropped along with NEWLINE segments.
      if (s.type == Segment.NEWLINE || s.offset >= len) continue;
      segs[n++] = s;
    }
    Segment[] trimmed = new Segment[n];
    System.arraycopy(segs, 0, trimmed, 0, n);
    return new Line(b, trimmed);
  }

  /**
   * Get the width of the line's text, without its newline, in the font.
   */
  public double getWidth(BFont font)
  {
    return getWidth(font, 0, getColumnCountWithoutNewline());
  }

  /**
   * Get the width of the columns from s up to but not including e, in the font.
   */
  public double getWidth(BFont font, int s, int e)
  {
    // The range is clamped to the buffer, so columns outside it add no width.
    e = Math.min(e, buffer.length);
    double w = 0;
    for (int i=Math.max(0, s); i<e; ++i)
      w += font.width(buffer[i]);
    return w;
  }

  public void write(Writer out)
    throws IOException
  {
    out.write(buffer);
  }

  public String toString()
  {
    return new String(buffer);
  }

  public final char[] buffer;
  public final Segment[] segments;
}
