package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.baja.io.BajaIOException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWsAnnotation is encoded as a string in the form
 *
 *   p,q,w<,h>
 *   example: 3,4,10 or 3,4,5,2
 *   <br><br>
 *   where:
 *   p is element x
 *   q is element y
 *   w is element w columns
 *   h is element h rows
 *   <br><br>
 *   If h is not specified it is assumed to be zero which refers
 *   to the element's default grid height.
 */
public final class BWsAnnotation
  extends BSimple
{

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////
  
  /**
   * Singleton for BWsAnnotation.DEFAULT.
   */
  public static final BWsAnnotation DEFAULT = new BWsAnnotation(0,0,8,0);

  /**
   * Class Type for BWsAnnotation.
   */
  public static final Type TYPE = Sys.loadType(BWsAnnotation.class);
  
  /**
   * Wire Sheet Annotation.
   */
  public static final String PROPERTY_NAME = "wsAnnotation";

  /**
   * Get the runtime
   * Type for BWsAnnotation.
   */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////
  
  public static final BWsAnnotation make(int p, int q)
  {
    // Width and height come from DEFAULT, so the result is 8 columns wide with the default grid
    // height.
    return new BWsAnnotation(p, q, DEFAULT.wixelWidth, DEFAULT.wixelHeight);
  }
  
  public static final BWsAnnotation make(int p, int q, int wixelWidth)
  {
    return new BWsAnnotation(p, q, wixelWidth, DEFAULT.wixelHeight);
  }
  
  public static final BWsAnnotation make(int p, int q, int wixelWidth, int wixelHeight)
  {
    return new BWsAnnotation(p, q, wixelWidth, wixelHeight);
  }
  
  public static final BWsAnnotation merge(BWsAnnotation a, BWsAnnotation b)
  {
    if (a == null && b == null) return DEFAULT;
    else if (a == null) return b;
    else if (b == null) return a;
    else return new BWsAnnotation(b.p, b.q, Math.max(a.wixelWidth, b.wixelWidth), Math.max(a.wixelHeight, b.wixelHeight));
  }
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////
  
  public final BWsAnnotation translate(int dp, int dq)
  {
    return new BWsAnnotation(p+dp, q+dq, wixelWidth, wixelHeight);
  }
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public final int hashCode()
  {
    // XOR of the four fields; equal annotations always hash the same, though different ones may
    // collide.
    return p ^ q ^ wixelWidth ^ wixelHeight;  
  }

  /**
   * Only the four numbers are compared, not the stored string, so a parsed string carrying text
   * after '|' still equals one built from the same numbers.
   */
  public final boolean equals(Object obj)
  {
    if (obj instanceof BWsAnnotation)
    {
      BWsAnnotation b = (BWsAnnotation)obj;
      if (p != b.p) return false;     
      if (q != b.q) return false;
      if (wixelWidth != b.wixelWidth) return false;
      if (wixelHeight != b.wixelHeight) return false;     
      return true;      
    }
    else
      return false;
  }
  
////////////////////////////////////////////////////////////////
// BValue
////////////////////////////////////////////////////////////////

  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(string);
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public final String encodeToString()
    throws IOException
  {    
    return string;          
  }

  public final BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      return new BWsAnnotation(s);
    }
    catch(Exception err)
    {
      throw new BajaIOException(s, err);
    }
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////   
  
  /** Wire sheet x axis. */
  public final int p;
    
  /** Wire sheet y axis. */
  public final int q;
    
  /** Wire sheet width in grid wixels. */
  public final int wixelWidth;
  
  /** Wire sheet height in grid wixels. */
  public final int wixelHeight;
  
////////////////////////////////////////////////////////////////
// Dev Implementation
////////////////////////////////////////////////////////////////

  private BWsAnnotation(int p, int q, int wixelWidth, int wixelHeight)
  {
    this.p = p;
    this.q = q;
    this.wixelWidth = wixelWidth;
    this.wixelHeight = wixelHeight;    
    
    StringBuffer buf = new StringBuffer();
    buf.append(p).append(',').append(q).append(',').append(wixelWidth);
    // A height of zero is left off, giving the three-part form; 3,4,10,0 encodes as "3,4,10".
    if (wixelHeight != 0) buf.append(',').append(wixelHeight);
    this.string = buf.toString();
  }

  private BWsAnnotation(String s)
    throws Exception
  {
    // only the part before the first '|' holds the coordinates
    StringTokenizer st = new StringTokenizer(s, "|");
    // Fewer than three numbers, or a non-number, throws here and decodeFromString wraps it as
    // BajaIOException.
    StringTokenizer st2 = new StringTokenizer(st.nextToken(), ",");
    this.p      = Integer.parseInt(st2.nextToken());
    this.q      = Integer.parseInt(st2.nextToken());
    this.wixelWidth  = Integer.parseInt(st2.nextToken());
    if (st2.hasMoreTokens())
      this.wixelHeight = Integer.parseInt(st2.nextToken());
    else
      this.wixelHeight = 0;
      
    // The input text is kept as given, including anything after '|', so encoding returns exactly
    // what was decoded.
    this.string = s;    
  }
  
  private String string;
}
