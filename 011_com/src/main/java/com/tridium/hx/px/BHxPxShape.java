/*
 * Computes where a px shape lands on screen and how its own geometry must be scaled and shifted to
 * fill that area. Both getGeom and getTransformations take the BShape from the op, take the bounds
 * of its shape geometry, and map the top-left and bottom-right corners into the parent's
 * coordinates. When the shape has no parent, both fall back to a box of the shape's own width and
 * height, placed 100 pixels down. update passes to the superclass only when forced.
 */
package com.tridium.hx.px;

import javax.baja.gx.BTransform;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.shape.BShape;

public class BHxPxShape extends BHxPxGraphics {

  /**
   * Shared instance; the constructor is protected, so callers use this object.
   */
  public static final BHxPxShape INSTANCE = new BHxPxShape();

  static Class shapeClass;

  /**
   * The class comes from loading the array class named by the string and taking its component
   * type, which is BHxPxShape itself; it is cached in shapeClass.
   */
  public final static Type TYPE = Sys.loadType((shapeClass == null) ? (shapeClass = classForName("[Lcom.tridium.hx.px.BHxPxShape;", false)) : shapeClass);

  public Type getType()
  {
    return TYPE;
  }
  /**
   * Update graphics
   *
   * @param width  intial final width
   * @param height initial final height
   * @param force  whether the update must happen
   */
  public void update(int width, int height, boolean force, HxOp op)
          throws Exception
  {
    // An update that is not forced does nothing, so the graphics are redrawn only on a forced
    // update.
    if (force == true) 
    	super.update(width, height, force, op);
  }

  /**
   * Get the geometry for the widget
   */
  public IRectGeom getGeom(BWidget widget, HxOp op)
  {
    BShape shape = (BShape) op.get();
    IRectGeom bounds = shape.getShapeGeom().bounds();

    // Page to Screen coordinates
    Point pos1 = new Point(bounds.x(), bounds.y());
    Point pos2 = new Point(bounds.width() + bounds.x(), bounds.height() + bounds.y());
    // Both corners go through the parent, so any offset or scaling the parent applies to the child
    // is reflected in the resulting width and height.
    if(shape.getParent() != null) {
      pos1 = ((BWidget) shape.getParent()).translateFromChild(shape, pos1);
      pos2 = ((BWidget) shape.getParent()).translateFromChild(shape, pos2);
    }
    else
    {
      pos1 = new Point(0,100);
      pos2 = new Point(shape.getWidth(), shape.getHeight()+100);
    }

    int lineWidth = (int) ((BShape) widget).getPen().getWidth();
    // The size is truncated to int; for example, corners (10.5, 20) and (60.9, 45) give width 50
    // and height 25.
    int width = (int) (pos2.x - pos1.x),
        height = (int) (pos2.y - pos1.y);

    RectGeom geom = new RectGeom(pos1.x(), pos1.y(), width, height);

    return geom;
  }

  /**
   * Get the transformations for the widget
   */
  public BTransform getTransformations(HxOp op)
  {
    BShape shape = (BShape) op.get();
    IRectGeom bounds = shape.getShapeGeom().bounds();
    // Page to Screen coordinates
    Point pos1 = new Point(bounds.x(), bounds.y());
    Point pos2 = new Point(bounds.width() + bounds.x(), bounds.height() + bounds.y());
    if(shape.getParent() != null) {
      pos1 = ((BWidget) shape.getParent()).translateFromChild(shape, pos1);
      pos2 = ((BWidget) shape.getParent()).translateFromChild(shape, pos2);
    }
    else
    {
      pos1 = new Point(0,100);
      pos2 = new Point(shape.getWidth(), shape.getHeight()+100);
    }

    int width = (int) (pos2.x - pos1.x),
        height = (int) (pos2.y - pos1.y);

    // scaling to 100%
    double xScale = width / bounds.width();
    // The scale is the screen size divided by the geometry size; bounds 50 wide drawn into 100
    // screen pixels give an xScale of 2.
    double yScale = height / bounds.height();

    BTransform.Scale scale = new BTransform.Scale(xScale, yScale);
    // Shifting by the negated bounds origin moves the top-left corner of the geometry to 0,0.
    BTransform.Translate retoffset = new BTransform.Translate(-bounds.x(), -bounds.y());

    return BTransform.make(new BTransform.Transform[] { scale, retoffset });
  }

  protected BHxPxShape()
  {
  }

  /**
   * Load the named class; return its component type unless asType is set.
   */
   static Class classForName(String name, boolean asType) {
    try {
      Class cls = Class.forName(name);
      return !asType ? cls.getComponentType() : cls;
    }
    catch(ClassNotFoundException e) {
      throw new  NoClassDefFoundError(e.getMessage());
    }
  }

}
