package javax.baja.gx;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;

/**
 * Insets and geometry: their string forms read back, shorthand forms, malformed text
 * refused, and the rectangle arithmetic that layout and clipping use.
 */
@RunWith(ModuleTestHome.InModule.class)
public class InsetsGeometryParsingTest
{
  /** The checks, run inside the runtime by ModuleTestHome.InModule. */
  public static class Checks
  {
    /**
     * Argument order is top, right, bottom, left, the order of the four-value string form.
     */
    static void assertInsets(double t, double r, double b, double l, BInsets i)
    {
      assertEquals(t, i.top(), 0);
      assertEquals(r, i.right(), 0);
      assertEquals(b, i.bottom(), 0);
      assertEquals(l, i.left(), 0);
    }

    @Test public void insetsReadOneTwoOrFourValuesAndEncodeShortest() throws Exception
    {
      assertInsets(5, 5, 5, 5, BInsets.make("5"));
      // With two values, the first is top and bottom and the second is right and left.
      assertInsets(1, 2, 1, 2, BInsets.make("1 2"));
      assertInsets(1, 2, 3, 4, BInsets.make("1 2 3 4"));
      assertInsets(1, 2, 3, 4, BInsets.make("1,2,3,4"));
      // Encoding writes the shortest form that reads back to the same insets: one value when all
      // four match, two when top equals bottom and right equals left.
      assertEquals("5.0", BInsets.make(5).encodeToString());
      assertEquals("1.0 2.0", BInsets.make(1, 2, 1, 2).encodeToString());
      assertEquals("1.0 2.0 3.0 4.0", BInsets.make(1, 2, 3, 4).encodeToString());
      assertEquals(BInsets.make(1, 2, 3, 4), BInsets.DEFAULT.decodeFromString("1.0 2.0 3.0 4.0"));
      assertSame(BInsets.NULL, BInsets.make("null"));
      // Three or five values are refused, as is empty text. Only "null" gives NULL.
      String[] bad = { "1 2 3", "", "a", "1 2 3 4 5" };
      for (String s : bad)
      {
        try { BInsets.make(s); fail(s); }
        catch (IllegalArgumentException e) {}
      }
    }

    @Test public void shapesParseAndEncode() throws Exception
    {
      BRectGeom r = BRectGeom.make("1,2,30,40");
      assertEquals(2, r.getGeomCase());
      assertEquals(30, r.width(), 0);
      // The rectangle string is x,y,width,height, so width is the third value.
      assertEquals("1.0,2.0,30.0,40.0", r.encodeToString());
      assertEquals(r, BRectGeom.make(r.encodeToString()));

      BEllipseGeom e = BEllipseGeom.make("0 0 10 20");
      assertEquals(3, e.getGeomCase());
      assertEquals(20, e.height(), 0);

      BLineGeom l = BLineGeom.make("1,2 3,4");
      assertEquals(4, l.y2(), 0);
      assertEquals(l, BLineGeom.make(l.encodeToString()));

      BPolygonGeom p = BPolygonGeom.make("0,0 10,0 10,10");
      assertEquals(3, p.size());
      assertEquals(10, p.y(2), 0);
      assertEquals("0.0,0.0 10.0,0.0 10.0,10.0", p.encodeToString());
      // The array form takes all x values, then all y values, and equals the point-pair string.
      assertEquals(p, BPolygonGeom.make(new double[] { 0, 10, 10 }, new double[] { 0, 0, 10 }));

      String[] bad = { "1,2,3", "1,2,3,4,5", "x" };
      for (String s : bad)
      {
        try { BRectGeom.make(s); fail(s); }
        catch (IllegalArgumentException ex) {}
      }
      // A point given without its y is refused.
      try { BPolygonGeom.make("0,0 10"); fail(); }
      catch (IllegalArgumentException ex) {}
    }

    @Test public void pathsReadSvgPathData() throws Exception
    {
      // Each command letter gives one segment, 11 in all. A lowercase letter marks the segment as
      // relative.
      BPathGeom p = BPathGeom.make("M10,10 L50,10 l0,40 h-5 V0 C1,2 3,4 5,6 s1,1 2,2 Q0,0 1,1 t2,2 A5,5 0 1,0 20,20 Z");
      IPathGeom.Segment[] s = p.segments();
      assertEquals(11, s.length);
      assertTrue(s[0] instanceof IPathGeom.MoveTo);
      assertTrue(s[2].isRelative());
      assertEquals('l', s[2].getCommand());
      assertEquals(-5, ((IPathGeom.HLineTo)s[3]).getX(), 0);
      assertEquals(6, ((IPathGeom.CurveTo)s[5]).getY(), 0);
      // In "A5,5 0 1,0" the flags are large-arc 1, then sweep 0.
      IPathGeom.ArcTo a = (IPathGeom.ArcTo)s[9];
      assertTrue(a.getLargeArcFlag());
      assertFalse(a.getSweepFlag());
      assertTrue(s[10] instanceof IPathGeom.ClosePath);
      assertEquals(p, BPathGeom.make(p.encodeToString()));

      // arguments may repeat; after a move they are lines
      IPathGeom.Segment[] r = BPathGeom.make("M0,0 10,10 20,0").segments();
      assertEquals(3, r.length);
      assertTrue(r[1] instanceof IPathGeom.LineTo);
      assertEquals(20, ((IPathGeom.LineTo)r[2]).getX(), 0);

      // "M10" lacks a y, "X" is no command, and an arc flag of 2 is neither 0 nor 1.
      String[] bad = { "M10", "X1,2", "A1,1 0 2,0 1,1" };
      for (String b : bad)
      {
        try { BPathGeom.make(b); fail(b); }
        catch (IllegalArgumentException ex) {}
      }
    }

    @Test public void rectangleArithmetic()
    {
      RectGeom a = new RectGeom(0, 0, 10, 10);
      RectGeom b = new RectGeom(5, 5, 10, 10);
      // The overlap of the two 10x10 squares is 5..10 on each axis. The bounds run from 0 to 15.
      assertEquals(new RectGeom(5, 5, 5, 5), RectGeom.intersection(a, b, null));
      assertEquals(new RectGeom(0, 0, 15, 15), RectGeom.bounds(a, b, null));
      assertTrue(RectGeom.intersection(a, new RectGeom(20, 20, 1, 1), null).isEmpty());
      assertTrue(a.contains(10, 10));                  // edges count as inside
      assertTrue(a.intersects(b));
      assertFalse(a.intersects(10, 0, 5, 5));          // touching is no overlap
      assertTrue(a.contains(new RectGeom(1, 1, 8, 8)));
      assertFalse(a.contains(b));
      RectGeom out = new RectGeom();
      // Passing out makes the result be written into it and returned.
      assertSame(out, RectGeom.intersection(0, 0, 4, 4, 2, 2, 4, 4, out));
      assertEquals(new RectGeom(2, 2, 2, 2), out);

      PolygonGeom tri = new PolygonGeom(new double[] { 0, 10, 0 }, new double[] { 0, 0, 10 }, 3);
      assertTrue(tri.contains(2, 2));
      // (8,8) lies past the hypotenuse, where x+y = 10.
      assertFalse(tri.contains(8, 8));
      assertEquals(new RectGeom(0, 0, 10, 10), tri.bounds());
      EllipseGeom e = new EllipseGeom(0, 0, 20, 10);
      assertTrue(e.contains(10, 5));
      // The ellipse has centre (10,5) and radii 10 and 5. (1,1) gives 0.81+0.64 = 1.45 > 1, so it
      // is outside, though inside the bounds.
      assertFalse(e.contains(1, 1));
    }
  }
}
