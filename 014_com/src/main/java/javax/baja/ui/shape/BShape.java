package javax.baja.ui.shape;

import javax.baja.gx.BBrush;
import javax.baja.gx.BGeom;
import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.gx.IRectGeom;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * Base of the widgets which draw a geometry: filled with the fill
 * brush, then outlined with the line brush and pen.
 */
public abstract class BShape
  extends BWidget
{

  public static final Property fill = newProperty(0, BBrush.NULL, null);
  public BBrush getFill() { return (BBrush)get(fill); }
  public void setFill(BBrush v) { set(fill, v, null); }

  public static final Property line = newProperty(0, BBrush.NULL, null);
  public BBrush getLine() { return (BBrush)get(line); }
  public void setLine(BBrush v) { set(line, v, null); }

  public static final Property pen = newProperty(0, BPen.DEFAULT, null);
  public BPen getPen() { return (BPen)get(pen); }
  public void setPen(BPen v) { set(pen, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BShape.class);

  protected BShape() {}

  protected BShape(BGeom geom)
  {
    // Calls the subclass's setter, which casts the geometry to its own kind.
    setShapeGeom(geom);
  }

  protected BShape(BGeom geom, BBrush fill, BBrush line, BPen pen)
  {
    setShapeGeom(geom);
    // A null brush or pen keeps the property's default: no fill, no line, the default pen.
    if (fill != null) setFill(fill);
    if (line != null) setLine(line);
    if (pen != null) setPen(pen);
  }

  /**
   * The geometry drawn, in the coordinates of the widget.
   */
  public abstract BGeom getShapeGeom();

  public abstract void setShapeGeom(BGeom geom);

  public void computePreferredSize()
  {
    IRectGeom b = getShapeGeom().bounds();
    // Covers the geometry's offset plus one pixel, so an edge at x + width still falls inside.
    // Bounds at x 10, width 30 give a width of 41.
    setPreferredSize(b.x() + b.width() + 1, b.y() + b.height() + 1);
  }

  public boolean contains(double x, double y)
  {
    // Hit testing follows the geometry, not the widget's rectangle, so clicks in an ellipse's
    // corners miss it.
    return getShapeGeom().contains(x, y);
  }

  public void paint(Graphics g)
  {
    BGeom geom = getShapeGeom();
    // Fill is drawn before stroke so the outline stays on top. A NULL brush skips its step, and
    // the pen matters only for the line.
    if (!getFill().isNull())
    {
      g.setBrush(getFill());
      g.fill(geom);
    }
    if (!getLine().isNull())
    {
      g.setBrush(getLine());
      g.setPen(getPen());
      g.stroke(geom);
    }
  }
}
