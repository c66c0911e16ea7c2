package javax.baja.gx;

import javax.baja.sys.BDouble;

/**
 * IPathGeom is a path of SVG-like segments: move, line, horizontal
 * and vertical line, cubic and quadratic curves (plain and smooth),
 * elliptical arc and close.  Each segment is absolute (upper case
 * command) or relative to the current point (lower case).
 */
public interface IPathGeom
  extends IGeom
{
  /**
   * Number of segments; segment(index) takes 0 to size()-1.
   */
  public int size();
  public Segment segment(int index);
  public Segment[] segments();

////////////////////////////////////////////////////////////////
// Segments
////////////////////////////////////////////////////////////////

  /**
   * Base of the segments; toString gives the SVG path syntax,
   * for example "M10,20" or "l5,-5".
   */
  public static abstract class Segment
  {
    /**
     * Package private, so the segment kinds are only those declared here. The letter is forced to
     * upper case when absolute and lower case when relative, so new MoveTo(false, ...) prints as
     * "m".
     */
    Segment(boolean absolute, char command)
    {
      this.absolute = absolute;
      this.command = absolute ? Character.toUpperCase(command) : Character.toLowerCase(command);
    }

    /** The SVG command letter: upper case absolute, lower case relative. */
    public final char getCommand() { return command; }
    public final boolean isAbsolute() { return absolute; }
    public final boolean isRelative() { return !absolute; }

    public final String toString()
    {
      // The command letter comes first, then each kind appends its arguments. A kind with none,
      // like ClosePath, prints the bare letter.
      StringBuffer s = new StringBuffer().append(command);
      args(s);
      return s.toString();
    }

    void args(StringBuffer s) {}

    /**
     * Equal when the SVG text is equal: same kind, same absolute flag and same encoded numbers.
     * "Z" and "z" differ.
     */
    public boolean equals(Object o)
    {
      return o instanceof Segment && o.toString().equals(toString());
    }

    /**
     * Hashes the same text that equals compares, so the two stay consistent.
     */
    public int hashCode() { return toString().hashCode(); }

    /**
     * Appends "x,y" in BDouble encoding and returns the buffer so calls can chain.
     */
    static StringBuffer pt(StringBuffer s, double x, double y)
    {
      return s.append(BDouble.encode(x)).append(',').append(BDouble.encode(y));
    }

    private final boolean absolute;
    private final char command;
  }

  public static class MoveTo extends Segment
  {
    public MoveTo(boolean absolute, double x, double y) { super(absolute, 'M'); this.x = x; this.y = y; }
    public double getX() { return x; }
    public double getY() { return y; }
    void args(StringBuffer s) { pt(s, x, y); }
    private final double x, y;
  }

  public static class LineTo extends Segment
  {
    public LineTo(boolean absolute, double x, double y) { super(absolute, 'L'); this.x = x; this.y = y; }
    public double getX() { return x; }
    public double getY() { return y; }
    void args(StringBuffer s) { pt(s, x, y); }
    private final double x, y;
  }

  public static class HLineTo extends Segment
  {
    /**
     * One coordinate only; y stays at the current point's, as in SVG "H".
     */
    public HLineTo(boolean absolute, double x) { super(absolute, 'H'); this.x = x; }
    public double getX() { return x; }
    void args(StringBuffer s) { s.append(BDouble.encode(x)); }
    private final double x;
  }

  public static class VLineTo extends Segment
  {
    /**
     * One coordinate only; x stays at the current point's, as in SVG "V".
     */
    public VLineTo(boolean absolute, double y) { super(absolute, 'V'); this.y = y; }
    public double getY() { return y; }
    void args(StringBuffer s) { s.append(BDouble.encode(y)); }
    private final double y;
  }

  /** Cubic Bezier curve: control points 1 and 2, then the end point. */
  public static class CurveTo extends Segment
  {
    public CurveTo(boolean absolute, double x1, double y1, double x2, double y2, double x, double y)
    {
      super(absolute, 'C');
      this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2; this.x = x; this.y = y;
    }
    public double getX1() { return x1; }
    public double getY1() { return y1; }
    public double getX2() { return x2; }
    public double getY2() { return y2; }
    public double getX() { return x; }
    public double getY() { return y; }
    /**
     * Three points separated by spaces: control 1, control 2, end.
     */
    void args(StringBuffer s) { pt(s, x1, y1).append(' '); pt(s, x2, y2).append(' '); pt(s, x, y); }
    private final double x1, y1, x2, y2, x, y;
  }

  /** Cubic curve whose first control point mirrors the previous curve's. */
  public static class SmoothCurveTo extends Segment
  {
    /**
     * Only the second control point is stored; the first comes from the previous segment when
     * drawn.
     */
    public SmoothCurveTo(boolean absolute, double x2, double y2, double x, double y)
    {
      super(absolute, 'S');
      this.x2 = x2; this.y2 = y2; this.x = x; this.y = y;
    }
    public double getX2() { return x2; }
    public double getY2() { return y2; }
    public double getX() { return x; }
    public double getY() { return y; }
    void args(StringBuffer s) { pt(s, x2, y2).append(' '); pt(s, x, y); }
    private final double x2, y2, x, y;
  }

  /** Quadratic Bezier curve: control point 1, then the end point. */
  public static class QuadTo extends Segment
  {
    public QuadTo(boolean absolute, double x1, double y1, double x, double y)
    {
      super(absolute, 'Q');
      this.x1 = x1; this.y1 = y1; this.x = x; this.y = y;
    }
    public double getX1() { return x1; }
    public double getY1() { return y1; }
    public double getX() { return x; }
    public double getY() { return y; }
    void args(StringBuffer s) { pt(s, x1, y1).append(' '); pt(s, x, y); }
    private final double x1, y1, x, y;
  }

  /** Quadratic curve whose control point mirrors the previous curve's. */
  public static class SmoothQuadTo extends Segment
  {
    public SmoothQuadTo(boolean absolute, double x, double y) { super(absolute, 'T'); this.x = x; this.y = y; }
    public double getX() { return x; }
    public double getY() { return y; }
    void args(StringBuffer s) { pt(s, x, y); }
    private final double x, y;
  }

  /** Elliptical arc to x, y. */
  public static class ArcTo extends Segment
  {
    public ArcTo(boolean absolute, double rx, double ry, double xAxisRotation,
                 boolean largeArc, boolean sweep, double x, double y)
    {
      super(absolute, 'A');
      this.rx = rx; this.ry = ry; this.rotation = xAxisRotation;
      this.largeArc = largeArc; this.sweep = sweep; this.x = x; this.y = y;
    }
    public double getRadiusX() { return rx; }
    public double getRadiusY() { return ry; }
    public double getXAxisRotation() { return rotation; }
    public boolean getLargeArcFlag() { return largeArc; }
    public boolean getSweepFlag() { return sweep; }
    public double getX() { return x; }
    public double getY() { return y; }
    void args(StringBuffer s)
    {
      // Writes "rx,ry rotation large,sweep x,y" with each flag as 1 or 0, the SVG arc argument
      // order.
      pt(s, rx, ry).append(' ').append(BDouble.encode(rotation)).append(' ')
        .append(largeArc ? '1' : '0').append(',').append(sweep ? '1' : '0').append(' ');
      pt(s, x, y);
    }
    private final double rx, ry, rotation, x, y;
    private final boolean largeArc, sweep;
  }

  public static class ClosePath extends Segment
  {
    /**
     * The no-argument form is absolute and prints "Z"; the flag changes only the letter case.
     */
    public ClosePath() { super(true, 'Z'); }
    public ClosePath(boolean absolute) { super(absolute, 'Z'); }
  }
}
