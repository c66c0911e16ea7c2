/*
 * A rectangle shape widget that keeps its bounds in a BRectGeom property. It exposes that property
 * to BShape through getShapeGeom and setShapeGeom. The constructors convert any IRectGeom into a
 * BRectGeom, and optionally pass fill, line brush and pen on to BShape.
 */
package javax.baja.ui.shape;

import javax.baja.gx.BBrush;
import javax.baja.gx.BGeom;
import javax.baja.gx.BPen;
import javax.baja.gx.BRectGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRect
 */
public class BRect extends BShape
{

  public BGeom getShapeGeom() { return getGeom(); }

  /**
   * Passing any geometry that is not a BRectGeom throws ClassCastException.
   */
  public void setShapeGeom(BGeom geom) { setGeom((BRectGeom)geom); }

////////////////////////////////////////////////////////////////
//  IDE Construct
////////////////////////////////////////////////////////////////

  public BRect()
  {
  }

  public BRect(IRectGeom geom)
  {
    // BRectGeom.make turns the interface geometry into the stored value type.
    super(BRectGeom.make(geom));
  }

  public BRect(IRectGeom geom, BBrush fill, BBrush line, BPen pen)
  {
    super(BRectGeom.make(geom), fill, line, pen);
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final Property geom = newProperty(0, BRectGeom.NULL, null);

  /**
   * The cast holds because setGeom accepts only BRectGeom.
   */
  public BRectGeom getGeom() { return (BRectGeom)get(geom); }

  public void setGeom(BRectGeom v) { set(geom, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The type is loaded from BRect's own class.
   */
  public static final Type TYPE = Sys.loadType(BRect.class);

  public BIcon getIcon() { return icon; }
  /**
   * Created once per class and shared by every BRect.
   */
  private static final BIcon icon = BIcon.std("widgets/rect.png");

}
