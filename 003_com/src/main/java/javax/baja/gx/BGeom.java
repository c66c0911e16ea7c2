package javax.baja.gx;

import com.tridium.gx.GeomPeer;
import com.tridium.gx.GxEnv;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BGeom is the abstract class for representing shapes.
 *
 */
public abstract class BGeom
  extends BSimple
  implements IGeom
{

////////////////////////////////////////////////////////////////
// IGeom
////////////////////////////////////////////////////////////////

  /**
   * Return bounds as a rectangle.
   */
  public final IRectGeom bounds()
  {
    // Every geometry query is handed to a peer made on first use, so the shape does no geometry
    // math of its own.
    return peer().bounds();
  }

  /**
   * Does this shape contain the specified position?
   */
  public final boolean contains(double x, double y)
  {
    return peer().contains(x, y);
  }

  /**
   * Does this shape contain the specified shape?
   */
  public final boolean contains(IGeom s)
  {
    return peer().contains(s);
  }

  /**
   * Does this shape contain the specified rectangle?
   */
  public final boolean contains(double x, double y, double w, double h)
  {
    return peer().contains(x, y, w, h);
  }

  /**
   * Does this shape intersect the specified shape?
   */
  public final boolean intersects(IGeom s)
  {
    return peer().intersects(s);
  }

  /**
   * Does this shape intersect the specified rectangle?
   */
  public final boolean intersects(double x, double y, double w, double h)
  {
    return peer().intersects(x, y, w, h);
  }

  /**
   * Return a new shape representing the intersection of this
   * shape and the specified shape.
   */
  public final IGeom intersection(IGeom s)
  {
    return peer().intersection(s);
  }

  /**
   * Return a new shape representing the intersection of this
   * shape and the specified rectangle.
   */
  public final IGeom intersection(double x, double y, double w, double h)
  {
    return peer().intersection(x, y, w, h);
  }


////////////////////////////////////////////////////////////////
// BSimple API
////////////////////////////////////////////////////////////////

  /** 
   * Encode geom to a binary stream.  Encoding is UTF string.
   */
  public final void encode(DataOutput out)
    throws IOException
  {
    // The binary form is the string form written with writeUTF, so both forms share one parser in
    // decode.
    out.writeUTF(encodeToString());
  }

  /** 
   * Decode geom from a binary stream.  Encoding is UTF string.
   */
  public final BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

////////////////////////////////////////////////////////////////
// BObject API
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * The numbers 201, 202 and 206 select framework hooks; any other number falls through to the
   * BSimple handling.
   */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    switch(x)
    {

      // get awt support
      case 201:
        return awtSupport; 

      // set awt support
      case 202:
        // Stores whatever object is passed, without checks; a later get with 201 returns that same
        // object.
        awtSupport = a;  
        return null;

      // get gx peer
      case 206:
        return peer();

      default:
        return super.fw(x, a, b, c, d);
    }
  }

////////////////////////////////////////////////////////////////
// Peer
////////////////////////////////////////////////////////////////

  GeomPeer peer()
  {
    // Lazy and unsynchronized: two threads racing here may each build a peer, and the last write
    // wins.
    if (peer == null) peer = GxEnv.get().makeGeomPeer(this);
    return peer;
  }

  private GeomPeer peer;
  private Object awtSupport;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BGeom.class);

  /**
   * With wantArray false, name must denote an array class, since otherwise getComponentType
   * returns null. A missing class is rethrown as an Error, not a checked exception.
   */
  static Class class_(String name, boolean wantArray) 
  {  
    try 
    { 
      Class c = Class.forName(name); 
      if (wantArray) return c; // return the array class
      return c.getComponentType(); // return base class
    } 
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  } 

}
