package javax.baja.ui.shape;

import javax.baja.gx.BBrush;
import javax.baja.gx.BGeom;
import javax.baja.gx.BEllipseGeom;
import javax.baja.gx.BPen;
import javax.baja.gx.IEllipseGeom;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A shape widget drawing a BEllipseGeom.
 */
public class BEllipse extends BShape
{
  public static final Property geom = newProperty(0, BEllipseGeom.NULL, null);
  public BEllipseGeom getGeom() { return (BEllipseGeom)get(geom); }
  public void setGeom(BEllipseGeom v) { set(geom, v, null); }

  public BGeom getShapeGeom() { return getGeom(); }
  /**
   * A geometry of any other class fails this cast with a ClassCastException. BShape's constructors
   * go through this method too.
   */
  public void setShapeGeom(BGeom geom) { setGeom((BEllipseGeom)geom); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEllipse.class);

  public BEllipse() {}

  public BEllipse(IEllipseGeom geom)
  {
    // The interface geometry is made into a BEllipseGeom value before BShape stores it.
    super(BEllipseGeom.make(geom));
  }

  public BEllipse(IEllipseGeom geom, BBrush fill, BBrush line, BPen pen)
  {
    super(BEllipseGeom.make(geom), fill, line, pen);
  }
}
