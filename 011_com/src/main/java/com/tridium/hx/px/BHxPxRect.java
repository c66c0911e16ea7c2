package com.tridium.hx.px;

import java.util.Arrays;

import javax.baja.gx.BColor;
import javax.baja.gx.BPen;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.shape.BRect;
import javax.baja.ui.shape.BShape;

/**
 * BHxPxRect is corresponding instance of IHxrenderer for BRect.
 * The actual drawing is done by using a div tag and styles.
 *
 */
public class BHxPxRect
        extends BHxPxWidget
{
  ////////////////////////////////////////////////////////////////
  // IHxRenderer
  ////////////////////////////////////////////////////////////////

  /**
   * Instead of the size specified on the hxRenderer widget
   * we must use the size of the geometry specified for
   * the shape.
   */
  public IRectGeom getGeom(BWidget w, HxOp op)
  {
    BShape shape = (BShape) w;
    // The size comes from the shape geometry, not the widget bounds, and is then mapped into the
    // parent's space.
    IRectGeom g = shape.getShapeGeom().bounds();
    Point p1 = new Point(g.x(), g.y());
    Point p2 = new Point(g.width() + g.x(), g.height() + g.y());

    if (shape.getParent() != null)
    {
      p1 = ((BWidget) shape.getParent()).translateFromChild(shape, p1);
      p2 = ((BWidget) shape.getParent()).translateFromChild(shape, p2);
    }
    else
    {
      // Without a parent the widget's own bounds are used, not the shape geometry.
      p1 = new Point(shape.getX(), shape.getY());
      p2 = new Point(shape.getWidth() + shape.getX(), shape.getHeight() + shape.getY());
    }

    int lw = (int) shape.getPen().getWidth();
    int width = (int) (p2.x - p1.x);
    int height = (int) (p2.y - p1.y);
    int parentTop = (int) p1.y(), parentLeft = (int) p1.x();

    return new RectGeom(parentLeft, parentTop,
                        width, height);
  }

  /**
   * Update the styles for the fill and border of the rect.
   *
   * @param availW available width
   * @param availH available height
   * @param op current hx operation.
   */
  public void update(int availW, int availH, boolean changed, HxOp op)
          throws Exception
  {
    BRect rect = (BRect) op.get();

    PropertiesCollection set =
            new PropertiesCollection.Styles();

    HxUtil.makeBackground(rect.getFill(), null, set, op);

    //we make a border around perimeter
    BPen pen = rect.getPen();
    BColor borderColor = HxUtil.makeColor(rect.getLine(), BColor.NULL);

    // A border is written only with a non-null stroke color and a positive pen width; otherwise
    // only the fill is set.
    if (!borderColor.isNull() && pen.getWidth() > 0d)
    {
      set.add("borderWidth", (int) (pen.getWidth()) + "px");
      set.add("borderColor", borderColor.toHtmlString());
      // The dash arrays are compared by value, so only exactly {2,2} counts as dotted and exactly
      // {8,2} as dashed; any other pattern is drawn as solid.
      if (Arrays.equals(pen.getDash(), dotted))
        set.add("borderStyle", "dotted");
      else if (Arrays.equals(pen.getDash(), dashed))
        set.add("borderStyle", "dashed");
      else if (borderColor.getAlpha() == 0)
        set.add("borderStyle", "none");
      else
        set.add("borderStyle", "solid");
    }

    set.write(op);
  }

  private static final double[] dotted = new double[]{2, 2};
  private static final double[] dashed = new double[]{8, 2};

  public static final Type TYPE;
  public Type getType() { return TYPE; }
  static Class rectClass;
  static { Class clazz = rectClass; if (clazz == null) { rectClass = clazz = loadClass("[Lcom.tridium.hx.px.BHxPxRect;", false); } TYPE = Sys.loadType(clazz); }
  
  // resolves an array class name, optionally to its component type
  static Class loadClass(String name, boolean keepArray)
  {
    try
    {
      Class clazz = Class.forName(name);
      if (!keepArray) clazz = clazz.getComponentType();
      return clazz;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

  /**
   * Singleton instance of the HX hxRenderer.
   */
  public static final BHxPxRect INSTANCE = new BHxPxRect();

  /**
   * Construct a hxRenderer for BHxPxRect. The hxRenderer is a singleton.
   */
  protected BHxPxRect() { }
}
