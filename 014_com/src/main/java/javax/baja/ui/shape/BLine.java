/*
 * A line shape widget that keeps its endpoints in a BLineGeom property. It hit-tests by measuring
 * a point's distance from the line through those endpoints. getShapeGeom and setShapeGeom map the
 * generic BGeom used by BShape onto that property. The no-argument constructor leaves geom at
 * BLineGeom.NULL.
 */
package javax.baja.ui.shape;

import com.tridium.gx.util.GeomUtil;

import javax.baja.gx.BBrush;
import javax.baja.gx.BGeom;
import javax.baja.gx.BLineGeom;
import javax.baja.gx.BPen;
import javax.baja.gx.ILineGeom;
import javax.baja.gx.Point;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLine
 */
public class BLine extends BShape
{

  // a point hits the line when it lies within 3 units of it
  public boolean contains(double x, double y)
  {
    Point w = new Point(x, y);
    BLineGeom geom = getGeom();
    Point p1 = new Point(geom.x1, geom.y1);
    Point p2 = new Point(geom.x2, geom.y2);

    // The test is inclusive. A computed distance of 3 counts as a hit, while 3.01 does not.
    double dist = GeomUtil.dist(w, p1, p2);
    boolean contains = false;
    if (dist <= 3)
    {
      contains = true;
    }
    return contains;
  }

  public BGeom getShapeGeom() { return getGeom(); }

  /**
   * Passing any geometry that is not a BLineGeom throws ClassCastException.
   */
  public void setShapeGeom(BGeom geom) { setGeom((BLineGeom)geom); }

////////////////////////////////////////////////////////////////
//  IDE Construct
////////////////////////////////////////////////////////////////

  public BLine()
  {
  }

  public BLine(ILineGeom geom)
  {
    // The interface geometry is turned into a BLineGeom before the BShape constructor stores it.
    super(BLineGeom.make(geom));
  }

  public BLine(ILineGeom geom, BBrush fill, BBrush line, BPen pen)
  {
    super(BLineGeom.make(geom), fill, line, pen);
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final Property geom = newProperty(0, BLineGeom.NULL, null);

  public BLineGeom getGeom() { return (BLineGeom)get(geom); }

  /**
   * The change goes through the component's set with a null context, so normal property change
   * handling applies.
   */
  public void setGeom(BLineGeom v) { set(geom, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The type is loaded from BLine's own class.
   */
  public static final Type TYPE = Sys.loadType(BLine.class);

  public BIcon getIcon() { return icon; }
  /**
   * Created once per class and shared by every BLine.
   */
  private static final BIcon icon = BIcon.std("widgets/line.png");

}
