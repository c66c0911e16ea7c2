package javax.baja.gx;

import com.tridium.gx.parser.Parser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A brush represents the paint applied with the line and fill of
 * drawing commands.   A Java brush has a single color, but a
 * BBrush may have gradient colors or display an image.  
 */
public final class BBrush extends BSimple 
{
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int PAD = 1;
  public static final int REFLECT = 2;
  public static final int REPEAT = 3;

  public static final int TILE_FALSE = 0;
  public static final int TILE_TRUE = 1;
  public static final int TILE_X = 2;
  public static final int TILE_Y = 3;

  public static final int CENTER = 0;
  public static final int TOP = 1;
  public static final int BOTTOM = 2;
  public static final int LEFT = 3;
  public static final int RIGHT = 4;

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a brush for a single flat color.
   */
  public static final BBrush makeSolid(BColor color)
  {                  
    // The brush is cached on the color, so repeated calls for one color return the same instance;
    // isNull depends on this, since NULL is the cached brush of BColor.NULL.
    if (color.brush == null) color.brush = new BBrush(new Solid(color));
    return color.brush;
  }

  /**
   * Make a brush for a single flat color that uses an inverse
   * XOR between the source and destination.  
   */
  public static final BBrush makeInverse(BColor color)
  {                  
    // Inverse brushes are not cached, so each call returns a new instance that is equal but not
    // identical.
    return new BBrush(new Inverse(color));
  }

  /**
   * Make a brush for a linear gradient across stops
   * using default properties.
   */
  public static final BBrush makeLinearGradient(Stop[] stops)                 
  {               
    return makeLinearGradient(stops, PAD, 0.0d);
  }   

  /**
   * Make a brush for a linear gradient across stops
   * specifying advanced properties.
   */
  public static final BBrush makeLinearGradient(Stop[] stops, int spread, double angle)                 
  {               
    return new BBrush(new LinearGradient(stops, spread, angle));
  }   

  /**
   * Make a brush for a radial gradient across stops
   * using default properties.  The center, focal,
   * and radius are in percentages between 0 and 100.
   */
  public static final BBrush makeRadialGradient(Stop[] stops)                 
  {               
    return makeRadialGradient(stops, PAD, BPoint.make(50.0d, 50.0d), 50.0d);
  }     

  /**
   * Make a brush for a radial gradient across stops
   * specifying advanced properties.  The center, focal,
   * and radius are in percentages between 0 and 100.
   */
  public static final BBrush makeRadialGradient(
    Stop[] stops, int spread, IPoint c, double r)                 
  {               
    // The focal point defaults to the center, which toString then leaves out of the encoding.
    return makeRadialGradient(stops, spread, c, r, c);
  }     

  /**
   * Make a brush for a radial gradient across stops
   * specifying advanced properties.  The center, focal,
   * and radius are in percentages between 0 and 100.
   */
  public static final BBrush makeRadialGradient(
    Stop[] stops, int spread, IPoint c, double r, IPoint f)                 
  {               
    return new BBrush(new RadialGradient(stops, spread, c, r, f));
  }     

  /**
   * Make a brush for an image paint.
   */
  public static final BBrush makeImage(BImage image, int tile, int halign, int valign)
  {
    return new BBrush(new Image(image, tile, halign, valign));
  }

  /**
   * Make a brush for an untiled, centered image paint.
   */
  public static final BBrush makeImage(BImage image)
  {
    return makeImage(image, TILE_FALSE, CENTER, CENTER);
  }

  /**
   * Parse a brush from its string encoding.  An
   * IllegalArgumentException is thrown if the whole
   * string is not a valid brush.
   */                 
  public static final BBrush make(String s) 
  {               
    Parser parser = new Parser(s);
    BBrush t = parser.parseBrush();
    // Rejects trailing text so that a valid brush prefix followed by extra input is not silently
    // accepted.
    if (t == null || !parser.isEnd())
      throw new IllegalArgumentException(s);

    return t;
  }   

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////  

  /**
   * Get the paint which includes a solid color, 
   * a gradient, or an image.
   */
  public final Paint getPaint() { return paint; }

  /**
   * Return true if this brush is BBrush.NULL.
   */
  public final boolean isNull() 
  { 
    // Identity test: an equal but separately built brush is not NULL, which is why makeSolid
    // reuses the cached instance.
    return this == NULL; 
  }
  
////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////  

  /**
   * Paint is used for the solid color, gradient or image.
   */
  public abstract static class Paint
  {
    public abstract String toString();

    Paint() {}
  }

  /**
   * Solid is used for a single solid color paint.
   */
  public static class Solid extends Paint
  {
    public BColor getColor() { return color; }

    public boolean equals(Object that)
    {
      // Comparing exact classes keeps a Solid and an Inverse of the same color unequal, even
      // though Inverse extends Solid. A null argument throws instead of returning false.
      return this.getClass() == that.getClass() &&
             this.color.equals(((Solid)that).color);
    }
    public String toString() { return color.encodeToString(); }

    Solid(BColor color) { this.color = color; }
    final BColor color;
  }

  /**
   * Inverse is used for an inverse (XOR) solid color paint.
   */
  public static class Inverse extends Solid
  {
    public String toString() 
    { 
      return new StringBuffer()
        .append("inverse(").append(this.color.encodeToString()).append(')')
        .toString(); 
    }
    Inverse(BColor color) { super(color); }
  }

  /**
   * Gradient is abstract base class for the LinearGradient
   * and RadialGradient.
   */
  public abstract static class Gradient extends Paint
  {
    /**
     * Returns a copy so callers cannot alter the stops, which would break the cached string and
     * equality.
     */
    public Stop[] getStops() { return stops.clone(); }

    public int getSpread() { return spread; }

    public final boolean equals(Object that)
    {
      // Exact class match keeps a linear and a radial gradient unequal; doEquals may then cast
      // safely.
      if (this.getClass() != that.getClass()) return false;
      Gradient t = (Gradient)that;

      if (this.spread != t.spread) return false;
      if (this.stops.length != t.stops.length) return false;
      for (int i=0; i<this.stops.length; ++i)
        if (!this.stops[i].equals(t.stops[i])) return false;
      return doEquals(t);
    }

    abstract boolean doEquals(Gradient that);

    public final String toString()
    {
      // The encoding is cached lazily; the fields it reads are final, so the cached string never
      // goes stale. The write is not synchronized, but a race only builds the same string twice.
      if (this.string == null)
      {
        StringBuffer s = new StringBuffer(64);
        s.append(getStringStart()).append('(');

             // PAD is the default and is left out of the encoding, so it round-trips through the
             // parser's default.
             if (spread == REFLECT) s.append(" reflect");
        else if (spread == REPEAT)  s.append(" repeat");
        doString(s);

        for(int i=0; i<stops.length; ++i)
          s.append(' ').append(stops[i]);

        s.append(" )");
        this.string = s.toString();
      }
      return this.string;
    }

    abstract String getStringStart();   
    abstract void doString(StringBuffer s);
    String string;

    Gradient(Stop[] stops, int spread) 
    { 
      // Only PAD, REFLECT and REPEAT are accepted, so the spread encoding in toString covers every
      // possible value.
      if (spread != PAD && spread != REFLECT && spread != REPEAT)
        throw new IllegalArgumentException("spread");

      // The stops are copied defensively for the same reason; a null array throws
      // NullPointerException here.
      this.stops  = stops.clone();
      this.spread = spread;
    }

    final Stop[] stops;
    final int spread;
  }

  /**
   * LinearGradient is used for linear gradients.
   */
  public static class LinearGradient extends Gradient
  {
    public double getAngle() { return angle; }

    boolean doEquals(Gradient o)
    {
      LinearGradient that = (LinearGradient)o;
      // Uses primitive ==, so NaN angles never compare equal and 0.0 equals -0.0.
      return this.angle == that.angle;
    }

    String getStringStart() { return "linearGradient"; }

    void doString(StringBuffer s) 
    {      
      // A zero angle is the default and is omitted; for example, angle 45 encodes as "
      // angle(45.0)" between the spread and the stops.
      if (this.angle != 0.0d)
        s.append(" angle(").append(BDouble.encode(angle)).append(')');
    }    

    LinearGradient(Stop[] stops, int spread, double angle)
    { 
      super(stops, spread);
      this.angle = angle; 
    }  

    final double angle;
  }

  /**
   * RadialGradient is used for a radial gradient.
   */
  public static class RadialGradient extends Gradient
  {
    public BPoint getCenter() { return center; }
    public double getRadius() { return radius; }
    public BPoint getFocal() { return focal; }

    boolean doEquals(Gradient o)
    {
      RadialGradient that = (RadialGradient)o;
      return 
        this.center.equals(that.center) &&
        this.radius == that.radius &&
        this.focal.equals(that.focal);
    }

    String getStringStart() { return "radialGradient"; }

    void doString(StringBuffer s) 
    {      
      // Defaults of 50% center, 50% radius and a focal point equal to the center are omitted, so
      // makeRadialGradient(stops) encodes as "radialGradient( stop(...) ... )".
      if (center.x != 50.0d || center.y != 50.0d)
      {
        s.append(" c(")
         .append(BDouble.encode(center.x))
         .append("% ")
         .append(BDouble.encode(center.y))
         .append("%)");
      }
      if (radius != 50.0d)
      {
        s.append(" r(")
         .append(BDouble.encode(radius))
         .append("%)");
      }
      // The focal point is written only when it differs from the center, matching the
      // five-argument factory that defaults the focal point to the center.
      if (focal.x != center.x || focal.y != center.y)
      {
        s.append(" f(")
         .append(BDouble.encode(focal.x))
         .append("% ")
         .append(BDouble.encode(focal.y))
         .append("%)");
      }
    }    

    RadialGradient(Stop[] stops, int spread, IPoint center, double radius, IPoint focal)
    {
      super(stops, spread);
      // The points are copied into BPoint values so later changes to a caller's mutable IPoint do
      // not affect this paint.
      this.center = BPoint.make(center);
      this.radius = radius; 
      this.focal = BPoint.make(focal);
    }

    final BPoint center;
    final double radius;
    final BPoint focal;
  }

  /**
   * Image is used for an image paint.
   */
  public static class Image extends Paint
  {
    public BImage getImage() { return image; }
    public int getTile() { return tile; }
    public int getHalign() { return halign; }
    public int getValign() { return valign; }

    public boolean equals(Object o)
    {
      if (o instanceof Image)
      {
        Image that = (Image)o;
        return this.image.equals(that.image) &&
               this.tile == that.tile &&
               this.halign == that.halign &&
               this.valign == that.valign;
      }
      return false;
    }

    public String toString()
    {
      if (this.string == null)
      {
        StringBuffer s = new StringBuffer();
        String temp = image.toString();
        s.append("image( source(")
         .append(temp)
         .append(") ");

        // Each switch only needs to cover values the constructor accepts; defaults such as
        // TILE_FALSE and CENTER are omitted from the encoding.
        switch(tile)
        {
          case TILE_FALSE: break;
          case TILE_TRUE: s.append("tile(true) "); break;
          case TILE_X:    s.append("tile(x) "); break;
          case TILE_Y:    s.append("tile(y) "); break;
        }
        // Horizontal alignment accepts only LEFT, CENTER and RIGHT, and vertical alignment only
        // TOP, CENTER and BOTTOM. The two share the CENTER value 0, but the other codes are
        // distinct.
        switch(halign)
        {
          case CENTER: break;
          case LEFT:   s.append("halign(left) "); break;
          case RIGHT:  s.append("halign(right) "); break;
        }
        switch(valign)
        {
          case CENTER: break;
          case TOP:    s.append("valign(top) "); break;
          case BOTTOM: s.append("valign(bottom) "); break;
        }

        s.append(")");
        this.string = s.toString();
      }
      return this.string;
    }

    final BImage image;
    final int tile;
    final int halign;
    final int valign;
    String string;

    Image(BImage image, int tile, int halign, int valign)
    { 
      if (image == null) throw new NullPointerException("image");
      if (tile != TILE_TRUE && 
          tile != TILE_FALSE && 
          tile != TILE_X && 
          tile != TILE_Y) 
        throw new IllegalArgumentException("tile");
      if (halign != LEFT && 
          halign != CENTER && 
          halign != RIGHT) 
        throw new IllegalArgumentException("halign");
      if (valign != TOP && 
          valign != CENTER && 
          valign != BOTTOM) 
        throw new IllegalArgumentException("valign");
      
      this.image = image; 
      this.tile = tile;
      this.halign = halign;
      this.valign = valign;  
    }
  }                                                              

////////////////////////////////////////////////////////////////
// Stop
////////////////////////////////////////////////////////////////  

  /**
   * Stop is used to describe the stop of a gradient.
   */
  public static final Stop stop(double offset, BColor color) { return new Stop(offset, color); }
  public static final class Stop
  {
    public final double getOffset() { return offset; }
    public final BColor getColor() { return color; }

    public final boolean equals(Object o)
    {
      if (o instanceof Stop)
      {
        Stop that = (Stop)o;
        // As with the angle, offsets are compared with ==, so NaN offsets never compare equal.
        return this.offset == that.offset &&
               this.color.equals(that.color);
      }
      return false;
    }

    public final String toString()
    {
      return new StringBuffer(20)
        .append("stop(")
        .append(BDouble.encode(offset))
        .append("% ")
        .append(color)
        .append(')')
        .toString();
    }

    Stop(double offset, BColor color)
    {
      // The offset is not range-checked, so values outside 0 to 100 percent are stored unchanged.
      if (color == null) throw new NullPointerException();

      this.offset = offset;
      this.color = color;
    }

    final double offset;
    final BColor color;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BBrush NULL    = makeSolid(BColor.NULL);    
  /**
   * Static fields initialize in source order, so NULL and DEFAULT are built before TYPE and after
   * the Stop and Paint classes are usable.
   */
  public static final BBrush DEFAULT = makeSolid(BColor.black);

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public final int hashCode() 
  { 
    // The hash comes from the string encoding, so brushes that are equal but encode differently,
    // such as gradients whose stops differ only in -0.0 versus 0.0, could hash differently.
    String rep = paint != null ? paint.toString() : null;
    return rep == null ? 0 : rep.hashCode(); 
  }                                                  

  public final boolean equals(Object that) 
  { 
    if (that instanceof BBrush) 
    {
      BBrush bb = (BBrush)that;
      // Delegates to the paint, whose equals already checks the exact class, so brushes of
      // different paint kinds are never equal.
      return this.paint.equals(bb.paint);
    }
    else
    {
      return false;
    }
  }    

////////////////////////////////////////////////////////////////
// Codec
////////////////////////////////////////////////////////////////

  /**
   * Encode to a <code>DataOutput</code>
   */
  public final void encode(DataOutput out) throws IOException  
  {
    // The binary form is just the string encoding written with writeUTF, so it carries the same
    // limits, including the 65535-byte cap on the encoded length.
    out.writeUTF(encodeToString());
  }

  /**
   * Decode from a <code>DataInput</code>
   */
  public final BObject decode(DataInput in) throws IOException
  {
    return decodeFromString(in.readUTF());
  }         

  /**
   * Encode this object to a String.
   */
  public final String encodeToString() throws IOException
  {
    return paint.toString();
  }      

  /**
   * Decode from a string.
   */
  public final BObject decodeFromString(String s) throws IOException
  {
    return BBrush.make(s);              
  }      

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  /**
   * TYPE is initialized after NULL and DEFAULT, so during their construction getType() would see a
   * null TYPE; the brush constants do not call getType while being built.
   */
  public static final Type TYPE = Sys.loadType(BBrush.class);             

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch (id)
    {
      // Holds a platform-specific rendering helper on the brush instance; it is not part of
      // equality or the encoding.
      case 201: return this.awtSupport;                        // get awt support
      case 202: this.awtSupport = a; return null;              // set awt support
      case 205: this.setBaseOrd((BOrd)a); return null;         // set base ord
      default:  return super.fw(id, a, b, c, d);
    }
  }

  // Set baseOrd on the image of an image paint
  private final void setBaseOrd(BOrd o)
  {
    // Only image paints hold an ord-relative resource; for other paints this call does nothing.
    if(paint instanceof Image)
      ((Image)paint).image.setBaseOrd(o);
  }

  private Object awtSupport;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
               
  private BBrush(Paint paint) { this.paint = paint; }
  private Paint paint;
}
