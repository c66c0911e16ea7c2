package javax.baja.gx;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;

/**
 * Transforms: their SVG-like string form, the order in which they apply to points,
 * and their inverse.
 */
@RunWith(ModuleTestHome.InModule.class)
public class TransformTest
{
  /** The checks, run inside the runtime by ModuleTestHome.InModule. */
  public static class Checks
  {
    static Point apply(BTransform t, double x, double y)
    {
      return t.transform(new Point(x, y), null);
    }

    static void assertPoint(double x, double y, Point p)
    {
      // Rotations go through sine and cosine, so exact results such as cos 90° = 0 only come out
      // within a small tolerance.
      assertEquals("x of " + p, x, p.x, 1e-9);
      assertEquals("y of " + p, y, p.y, 1e-9);
    }

    @Test public void transformsParseAndEncodeAsSvg() throws Exception
    {
      BTransform t = BTransform.make("translate(10,20) scale(2) rotate(90) skewX(45) skewY(-30)");
      assertEquals(5, t.size());
      assertEquals(1, t.getTransform(0).getTransformCase());
      assertEquals(2, ((BTransform.Scale)t.getTransform(1)).getY(), 0);   // scale(2) is scale(2,2)
      assertEquals(90, ((BTransform.Rotate)t.getTransform(2)).getAngle(), 0);
      assertEquals(4, t.getTransform(3).getTransformCase());
      assertEquals(5, t.getTransform(4).getTransformCase());
      String s = "translate(10.0,20.0) scale(2.0,2.0) rotate(90.0) skewX(45.0) skewY(-30.0)";
      assertEquals(s, t.encodeToString());
      assertEquals(t, BTransform.DEFAULT.decodeFromString(s));
      assertEquals(BTransform.makeTranslate(3, 0), BTransform.make("translate(3)"));
      assertEquals(BTransform.make("scale(1 2)"), BTransform.makeScale(1, 2));
      // Empty text gives the shared identity, which encodes back as "".
      assertSame(BTransform.DEFAULT, BTransform.make(""));
      assertEquals("", BTransform.DEFAULT.encodeToString());
    }

    @Test public void transformsApplyInListOrder()
    {
      // The last transform in the list acts on the point first. Scale takes (1,1) to (2,2), then
      // translate gives (12,22). Reversed, (1,1) is translated to (6,6), then scaled to (12,12).
      assertPoint(12, 22, apply(BTransform.make("translate(10,20) scale(2)"), 1, 1));
      assertPoint(12, 12, apply(BTransform.make("scale(2) translate(5,5)"), 1, 1));
      assertPoint(0, 1, apply(BTransform.makeRotate(90), 1, 0));     // x turns towards y
      // skewX(45) adds y·tan45 to x, so (0,1) becomes (1,1). skewY adds x·tan45 to y, so (2,-1)
      // becomes (2,1).
      assertPoint(1, 1, apply(BTransform.makeSkewX(45), 0, 1));
      assertPoint(2, 1, apply(BTransform.makeSkewY(45), 2, -1));
      assertPoint(7, 8, apply(BTransform.DEFAULT, 7, 8));
      BTransform both = BTransform.make(BTransform.makeTranslate(1, 1), BTransform.makeScale(3, 3));
      // Combining transforms keeps list order: scale 3 gives (3,3), then translate gives (4,4).
      assertPoint(4, 4, apply(both, 1, 1));
    }

    @Test public void inverseUndoesTheTransform()
    {
      BTransform t = BTransform.make("translate(10,-4) rotate(30) scale(2,0.5) skewX(10)");
      BTransform inv = t.getInverse();
      assertEquals(t.size(), inv.size());
      Point p = apply(t, 3, 7);
      // The same point is passed as source and destination, so the transform must work in place.
      assertPoint(3, 7, inv.transform(p, p));
      assertPoint(0, 0, apply(BTransform.make(t, inv), 0, 0));
    }

    @Test public void malformedTransformsAreRefused()
    {
      // Each text fails a different way: unclosed bracket, unknown name, no arguments, non-number,
      // trailing text.
      String[] bad = { "rotate(45", "wobble(1)", "translate()", "scale(a)", "rotate(1) junk" };
      for (String s : bad)
      {
        try { BTransform.make(s); fail(s); }
        catch (IllegalArgumentException e) {}
      }
    }
  }
}
