package javax.baja.gx;

import com.tridium.gx.parser.Parser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTransform is an immutable list of translate, scale, rotate,
 * skewX and skewY transforms.  They apply in list order, each in
 * the coordinate space the ones before it leave (as SVG and AWT
 * concatenate).  Angles are in degrees; a positive rotation turns
 * x towards y.  The string form is that of SVG, for example
 * "translate(10,20) scale(2,2) rotate(45)"; the identity is "".
 */
public final class BTransform
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BTransform make(Transform[] transforms)
  {
    // Every empty list returns the DEFAULT identity, so make never produces NULL.
    if (transforms.length == 0) return DEFAULT;
    // The copy keeps the list immutable, and null steps fail here rather than later.
    Transform[] t = transforms.clone();
    for (int i=0; i<t.length; ++i)
      if (t[i] == null) throw new NullPointerException("transform " + i);
    return new BTransform(t);
  }

  public static BTransform make(Transform t)
  {
    return make(new Transform[] { t });
  }

  public static BTransform makeTranslate(double x, double y) { return make(new Translate(x, y)); }
  public static BTransform makeScale(double x, double y) { return make(new Scale(x, y)); }
  public static BTransform makeScale(double s) { return make(new Scale(s, s)); }
  public static BTransform makeRotate(double angle) { return make(new Rotate(angle)); }
  public static BTransform makeSkewX(double angle) { return make(new SkewX(angle)); }
  public static BTransform makeSkewY(double angle) { return make(new SkewY(angle)); }

  /** The transforms of a followed by those of b. */
  public static BTransform make(BTransform a, BTransform b)
  {
    Transform[] t = new Transform[a.transforms.length + b.transforms.length];
    System.arraycopy(a.transforms, 0, t, 0, a.transforms.length);
    System.arraycopy(b.transforms, 0, t, a.transforms.length, b.transforms.length);
    // The steps of a come first, so a applies first and b acts in the space that a leaves.
    return make(t);
  }

  /**
   * Parse the SVG-like string form.
   * @throws IllegalArgumentException if s is no transform.
   */
  public static BTransform make(String s)
  {
    Parser p = new Parser(s);
    BTransform t = p.parseTransform();
    // isEnd is required, so trailing text after the transform list is rejected.
    if (t == null || !p.isEnd()) throw new IllegalArgumentException(s);
    return t;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public int size() { return transforms.length; }
  public Transform getTransform(int index) { return transforms[index]; }
  public Transform[] getTransforms() { return transforms.clone(); }

  /** True only for BTransform.NULL. */
  public boolean isNull() { return this == NULL; }

  /**
   * The transform that undoes this one: each inverse
   * in reverse order.
   */
  public BTransform getInverse()
  {
    Transform[] inv = new Transform[transforms.length];
    for (int i=0; i<transforms.length; ++i)
      inv[transforms.length-1-i] = transforms[i].inverse();
    return make(inv);
  }

  /**
   * The matrix {a, b, c, d, e, f} with
   * x' = a*x + c*y + e and y' = b*x + d*y + f.
   */
  public double[] getMatrix()
  {
    // Start from the identity and multiply each step on the right, so later steps act in the space
    // that earlier ones leave. For "translate(10,20) scale(2,2)", the matrix is {2,0,0,2,10,20},
    // which maps (1,1) to (12,22).
    double[] m = { 1, 0, 0, 1, 0, 0 };
    for (int i=0; i<transforms.length; ++i)
      m = multiply(m, transforms[i].matrix());
    return m;
  }

  /**
   * Transform the point in and store it in out (a new
   * Point if out is null); return out.  in and out may be one.
   */
  public Point transform(IPoint in, Point out)
  {
    if (out == null) out = new Point();
    // The matrix is rebuilt from the steps on every call.
    double[] m = getMatrix();
    // Both coordinates are read before out is written, which lets in and out be the same Point.
    double x = in.x(), y = in.y();
    out.x = m[0]*x + m[2]*y + m[4];
    out.y = m[1]*x + m[3]*y + m[5];
    return out;
  }

  /**
   * Returns m times n for column vectors, with the third row taken as 0,0,1. n acts on a point
   * first.
   */
  static double[] multiply(double[] m, double[] n)
  {
    return new double[]
    {
      m[0]*n[0] + m[2]*n[1],
      m[1]*n[0] + m[3]*n[1],
      m[0]*n[2] + m[2]*n[3],
      m[1]*n[2] + m[3]*n[3],
      m[0]*n[4] + m[2]*n[5] + m[4],
      m[1]*n[4] + m[3]*n[5] + m[5],
    };
  }

////////////////////////////////////////////////////////////////
// Transform
////////////////////////////////////////////////////////////////

  /**
   * One step of a transform.  getTransformCase tells the kind:
   * 1 translate, 2 scale, 3 rotate, 4 skewX, 5 skewY.
   */
  public static abstract class Transform
  {
    public abstract int getTransformCase();
    abstract Transform inverse();
    abstract double[] matrix();
    /**
     * The hash comes from the string form, to match equals, which also compares strings.
     */
    public int hashCode() { return toString().hashCode(); }
    public boolean equals(Object o)
    {
      // The classes must match as well, so Scale(1,1) and Translate(0,0) are unequal even though
      // both are the identity.
      return o instanceof Transform && o.getClass() == getClass() && o.toString().equals(toString());
    }
  }

  public static class Translate extends Transform
  {
    public Translate(double x, double y) { this.x = x; this.y = y; }
    public double getX() { return x; }
    public double getY() { return y; }
    public int getTransformCase() { return 1; }
    Transform inverse() { return new Translate(-x, -y); }
    double[] matrix() { return new double[] { 1, 0, 0, 1, x, y }; }
    public String toString() { return "translate(" + BDouble.encode(x) + "," + BDouble.encode(y) + ")"; }
    private final double x, y;
  }

  public static class Scale extends Transform
  {
    public Scale(double x, double y) { this.x = x; this.y = y; }
    public double getX() { return x; }
    public double getY() { return y; }
    public int getTransformCase() { return 2; }
    /**
     * A zero factor gives an infinite factor in the inverse.
     */
    Transform inverse() { return new Scale(1.0/x, 1.0/y); }
    double[] matrix() { return new double[] { x, 0, 0, y, 0, 0 }; }
    public String toString() { return "scale(" + BDouble.encode(x) + "," + BDouble.encode(y) + ")"; }
    private final double x, y;
  }

  public static class Rotate extends Transform
  {
    public Rotate(double angle) { this.angle = angle; }
    public double getAngle() { return angle; }
    public int getTransformCase() { return 3; }
    Transform inverse() { return new Rotate(-angle); }
    double[] matrix()
    {
      double r = Math.toRadians(angle);
      double cos = Math.cos(r), sin = Math.sin(r);
      // A positive angle turns x towards y: rotate(90) maps (1,0) to (0,1), up to rounding.
      return new double[] { cos, sin, -sin, cos, 0, 0 };
    }
    public String toString() { return "rotate(" + BDouble.encode(angle) + ")"; }
    private final double angle;
  }

  public static class SkewX extends Transform
  {
    public SkewX(double angle) { this.angle = angle; }
    public double getAngle() { return angle; }
    public int getTransformCase() { return 4; }
    /**
     * Negating the angle negates the tangent, which undoes a single shear.
     */
    Transform inverse() { return new SkewX(-angle); }
    double[] matrix() { return new double[] { 1, 0, Math.tan(Math.toRadians(angle)), 1, 0, 0 }; }
    public String toString() { return "skewX(" + BDouble.encode(angle) + ")"; }
    private final double angle;
  }

  public static class SkewY extends Transform
  {
    public SkewY(double angle) { this.angle = angle; }
    public double getAngle() { return angle; }
    public int getTransformCase() { return 5; }
    Transform inverse() { return new SkewY(-angle); }
    double[] matrix() { return new double[] { 1, Math.tan(Math.toRadians(angle)), 0, 1, 0, 0 }; }
    public String toString() { return "skewY(" + BDouble.encode(angle) + ")"; }
    private final double angle;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return encodeToString().hashCode(); }

  public boolean equals(Object obj)
  {
    if (obj instanceof BTransform)
    {
      BTransform t = (BTransform)obj;
      // NULL is as empty as DEFAULT but equals only itself.
      if (this.isNull() || t.isNull()) return this == t;
      if (t.transforms.length != transforms.length) return false;
      for (int i=0; i<transforms.length; ++i)
        if (!transforms[i].equals(t.transforms[i])) return false;
      return true;
    }
    return false;
  }

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /** The SVG-like list, "" for the identity, "null" for NULL. */
  public String encodeToString()
  {
    // NULL gives "null" and DEFAULT gives "", so hashCode keeps the two apart.
    if (isNull()) return "null";
    StringBuffer s = new StringBuffer();
    for (int i=0; i<transforms.length; ++i)
    {
      if (i > 0) s.append(' ');
      s.append(transforms[i]);
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      return make(s);
    }
    catch (RuntimeException e)
    {
      // Any runtime failure in parsing surfaces as IOException.
      throw new IOException("Invalid transform: " + s);
    }
  }

  public String toString() { return encodeToString(); }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  /** Id 201 returns the cached awt peer, id 202 stores it. */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch (id)
    {
      case 201: return awtSupport;
      // The cached peer is mutable state on an otherwise immutable value. It takes no part in
      // equals, hashCode or the encoded string.
      case 202: awtSupport = a; return null;
      default:  return super.fw(id, a, b, c, d);
    }
  }

  private BTransform(Transform[] transforms) { this.transforms = transforms; }

  private final Transform[] transforms;
  private Object awtSupport;

  /** The identity. */
  public static final BTransform DEFAULT = new BTransform(new Transform[0]);
  /**
   * NULL is distinct from DEFAULT and is never returned by make.
   */
  public static final BTransform NULL = new BTransform(new Transform[0]);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransform.class);
}
