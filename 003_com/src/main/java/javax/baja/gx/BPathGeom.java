package javax.baja.gx;

import com.tridium.gx.parser.Parser;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPathGeom is an immutable path of segments.  Its string form is
 * SVG path data, for example "M10,10 L50,10 l0,40 Z".
 */
public final class BPathGeom
  extends BGeom
  implements IPathGeom
{

  /**
   * DEFAULT and NULL both have no segments, so equals and hashCode treat them alike; only NULL
   * encodes as "null".
   */
  public static final BPathGeom DEFAULT = new BPathGeom(new Segment[0]);
  /** Also empty but a distinct instance that encodes as "null". */
  public static final BPathGeom NULL    = new BPathGeom(new Segment[0]);

  /** Make from segments (the array is copied). */
  public static final BPathGeom make(Segment[] segments)
  {
    // The copy keeps later changes to the caller's array out of this immutable path. Null segments
    // are rejected here rather than failing later in hashCode or encodeToString.
    Segment[] s = segments.clone();
    for (int i=0; i<s.length; ++i)
      if (s[i] == null) throw new NullPointerException("segment " + i);
    return new BPathGeom(s);
  }

  public static final BPathGeom make(IPathGeom g)
  {
    // An existing instance is immutable, so it is returned as is.
    if (g instanceof BPathGeom) return (BPathGeom)g;
    return make(g.segments());
  }

  /**
   * Parse SVG path data.
   * @throws IllegalArgumentException if s cannot be parsed.
   */
  public static final BPathGeom make(String s)
  {
    Parser p = new Parser(s, true);
    BPathGeom g = p.parsePath();
    // isEnd is required, so trailing text after a valid path is rejected rather than ignored.
    if (g != null && p.isEnd()) return g;
    throw new IllegalArgumentException(s);
  }

  private BPathGeom(Segment[] segments)
  {
    this.segments = segments;
  }

  public final int getGeomCase() { return 5; }

  public final int size() { return segments.length; }
  public final Segment segment(int index) { return segments[index]; }
  /**
   * The array is a copy, but the Segment objects in it are shared with this path.
   */
  public final Segment[] segments() { return segments.clone(); }

  public final boolean isNull() { return this == NULL; }

  public final int hashCode()
  {
    int h = 23;
    for (int i=0; i<segments.length; ++i) h = h*37 + segments[i].hashCode();
    return h;
  }

  public final boolean equals(Object obj)
  {
    if (obj instanceof BPathGeom)
    {
      BPathGeom o = (BPathGeom)obj;
      if (o.segments.length != segments.length) return false;
      for (int i=0; i<segments.length; ++i)
        if (!segments[i].equals(o.segments[i])) return false;
      return true;
    }
    return false;
  }

  public final String encodeToString()
    throws IOException
  {
    if (isNull()) return "null";
    StringBuffer s = new StringBuffer();
    for (int i=0; i<segments.length; ++i)
    {
      if (i > 0) s.append(' ');
      s.append(segments[i]);
    }
    return s.toString();
  }

  public final BObject decodeFromString(String s)
    throws IOException
  {
    return make(s);
  }

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPathGeom.class);

  private final Segment[] segments;
}
