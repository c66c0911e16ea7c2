package com.tridium.gx.awt.se;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

import javax.baja.gx.BPathGeom;
import javax.baja.gx.Point;
import javax.baja.nre.util.Array;

/**
 * AwtUtil defines utility methods that only apply to SE.
 */
public abstract class AwtUtil
{

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////

  /**
   * Flatten returns an array of Points that
   * approximates this geom to within the given tolerance.
   */
  public static Point[] flatten(BPathGeom path, double tol)
  {
    // The Point class is looked up once and cached.
    Array acc = new Array(pointClass == null
      ? (pointClass = classForName("javax.baja.gx.Point")) : pointClass);
    PathIterator pi = ((AwtGeomPeer.Path)AwtSeEnv.peer(path)).shape.getPathIterator(
      new AffineTransform(), tol);

    double[] c = new double[6];
    // A flattened path must start with a move and contain at least one further segment; anything
    // else throws.
    if (pi.isDone()) throw new IllegalStateException();
    if (pi.currentSegment(c) != PathIterator.SEG_MOVETO) throw new IllegalStateException();
    Point moveTo = new Point(c[0], c[1]);
    acc.add(moveTo);
    pi.next();
    if (pi.isDone()) throw new IllegalStateException();
    while(!pi.isDone())
    {
      switch(pi.currentSegment(c))
      {
        case PathIterator.SEG_MOVETO:
          moveTo = new Point(c[0], c[1]);
          acc.add(moveTo);
          break;
        case PathIterator.SEG_LINETO:
          acc.add(new Point(c[0], c[1]));
          break;
        // A close adds the point of the subpath's move, so closed subpaths end where they began.
        case PathIterator.SEG_CLOSE:
          // This is the most recent move of the path; each move updates it.
          acc.add(new Point(moveTo.x, moveTo.y));
          break;
        // A flattening iterator only yields moves, lines and closes, so any other segment type is
        // an error.
        default:
          throw new IllegalStateException();
      }
      pi.next();
    }
    return (Point[])acc.trim();
  }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

  static Class pointClass;

}
