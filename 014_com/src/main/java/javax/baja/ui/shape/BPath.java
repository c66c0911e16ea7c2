package javax.baja.ui.shape;

import javax.baja.gx.BBrush;
import javax.baja.gx.BGeom;
import javax.baja.gx.BPathGeom;
import javax.baja.gx.BPen;
import javax.baja.gx.IPathGeom;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A shape widget drawing a BPathGeom.
 */
public class BPath extends BShape
{
  public static final Property geom = newProperty(0, BPathGeom.NULL, null);
  public BPathGeom getGeom() { return (BPathGeom)get(geom); }
  public void setGeom(BPathGeom v) { set(geom, v, null); }

  public BGeom getShapeGeom() { return getGeom(); }
  /**
   * A geometry of any other class fails this cast with a ClassCastException. BShape's constructors
   * go through this method too.
   */
  public void setShapeGeom(BGeom geom) { setGeom((BPathGeom)geom); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPath.class);

  public BPath() {}

  public BPath(IPathGeom geom)
  {
    // The interface geometry is made into a BPathGeom value before BShape stores it.
    super(BPathGeom.make(geom));
  }

  public BPath(IPathGeom geom, BBrush fill, BBrush line, BPen pen)
  {
    super(BPathGeom.make(geom), fill, line, pen);
  }
}
