/*
 * A polygon shape widget that keeps its vertices in a BPolygonGeom property. It exposes that
 * property to BShape through the generic getShapeGeom and setShapeGeom pair. The constructors
 * convert any IPolygonGeom into a BPolygonGeom, and optionally pass fill, line brush and pen on to
 * BShape.
 */
package javax.baja.ui.shape;

import javax.baja.gx.BBrush;
import javax.baja.gx.BGeom;
import javax.baja.gx.BPen;
import javax.baja.gx.BPolygonGeom;
import javax.baja.gx.IPolygonGeom;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPolygon
 */
public class BPolygon extends BShape
{

  public BGeom getShapeGeom() { return getGeom(); }

  /**
   * Passing any geometry that is not a BPolygonGeom throws ClassCastException.
   */
  public void setShapeGeom(BGeom geom) { setGeom((BPolygonGeom)geom); }

////////////////////////////////////////////////////////////////
//  IDE Construct
////////////////////////////////////////////////////////////////

  public BPolygon()
  {
  }

  public BPolygon(IPolygonGeom geom)
  {
    // BPolygonGeom.make turns the interface geometry into the stored value type.
    super(BPolygonGeom.make(geom));
  }

  public BPolygon(IPolygonGeom geom, BBrush fill, BBrush line, BPen pen)
  {
    super(BPolygonGeom.make(geom), fill, line, pen);
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final Property geom = newProperty(0, BPolygonGeom.NULL, null);

  /**
   * The cast holds because setGeom accepts only BPolygonGeom.
   */
  public BPolygonGeom getGeom() { return (BPolygonGeom)get(geom); }

  public void setGeom(BPolygonGeom v) { set(geom, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The type is loaded from BPolygon's own class.
   */
  public static final Type TYPE = Sys.loadType(BPolygon.class);

  public BIcon getIcon() { return icon; }
  /**
   * Created once per class and shared by every BPolygon.
   */
  private static final BIcon icon = BIcon.std("widgets/polygon.png");

}
