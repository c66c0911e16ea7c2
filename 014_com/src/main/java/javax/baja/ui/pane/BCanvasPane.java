package javax.baja.ui.pane;

import com.tridium.gx.GraphPaper;
import com.tridium.gx.GxEnv;
import com.tridium.gx.Hatching;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BSize;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.gx.IGeom;
import javax.baja.gx.Point;
import javax.baja.nre.util.Array;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLayout;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScaleMode;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.shape.BShape;

/**
 * A canvas pane contains zero or more widgets which are scaled and
 * positioned inside the bounds of the canvas.
 */
public class BCanvasPane
        extends BPane
{           
  /**
   * Dimensions of the widget's space in relative Cartesian coordinates.
   */
  public final static Property viewSize = newProperty(0, BSize.make(100.0, 100.0), null);

  /**
   * Scale to apply to be on screen in a pixel-based resolution.
   */
  public final static Property scale = newProperty(0, BScaleMode.none, null);
  
  /**
   * Horizontal alignment of the canvas if to be displayed 
   * within the available, scaled space.
   */
  public final static Property halign = newProperty(0, BHalign.center, null);
  
  /**
   * Vertical alignment of the canvas if to be displayed 
   * within the available, scaled space.
   */
  public final static Property valign = newProperty(0, BValign.center, null);

  /**
   * Brush to fill the background of the canvas.
   */
  public final static Property background = newProperty(0, BBrush.NULL, null);
  
////////////////////////////////////////////////////////////////
// Property Accessors
////////////////////////////////////////////////////////////////

  /**
   * Get the dimensions of the canvas's widget space in relative Cartesian coordinates.
   */
  public BSize getViewSize() { return (BSize)get(viewSize); }
  
  /**
   * Set the viewSize property.
   * @see #viewSize
   */
  public void setViewSize(BSize v) { set(viewSize, v, null); }  
  
  /**
   * Get the scale to apply to be on screen in a pixel-based resolution.
   */
  public BScaleMode getScale() { return (BScaleMode)get(scale); }
  
  /**
   * Set the scale mode to apply to map widget space to the available screen space.
   * @see #scale
   */
  public void setScale(BScaleMode v) { set(scale, v, null); }
  
  /**
   * Get the horizontal alignment of the canvas if to be displayed 
   * within the available, scaled space.
   */
  public BHalign getHalign() { return (BHalign)get(halign); }
  
  /**
   * Set the horizontal alignment of the canvas if to be displayed 
   * within the available, scaled space. 
   * @see #halign
   */
  public void setHalign(BHalign v) { set(halign, v, null); }  
  
  /**
   * Get the vertical alignment of the canvas if to be displayed 
   * within the available, scaled space.
   */
  public BValign getValign() { return (BValign)get(valign); }
  
  /**
   * Set the vertical alignment of the canvas if to be displayed 
   * within the available, scaled space. 
   * @see #valign
   */
  public void setValign(BValign v) { set(valign, v, null); }  
  
  /**
   * Get the brush to fill the background of the canvas.
   */
  public BBrush getBackground() { return (BBrush)get(background); }
  
  /**
   * Set the background property.
   * @see #background
   */
  public void setBackground(BBrush v) { set(background, v, null); }  
  
////////////////////////////////////////////////////////////////
// Pane
////////////////////////////////////////////////////////////////

  /**
   * Return BCanvasPane.TYPE.
   */
  public Type getType() { return TYPE; }

  /**
   * Canvas sets its preferred size to its viewSize.
   */
  public void computePreferredSize()
  {
    // The preferred size comes only from viewSize and never from the children, whatever their
    // layouts.
    setPreferredSize(getViewSize().width, getViewSize().height);
  }
  
  public void doLayout(BWidget[] kids)
  {
    double w = getWidth(), h = getHeight(), vw = getViewSize().width, vh = getViewSize().height;
    
    // Every branch sets the scale factors sx and sy and the offsets dx and dy. These are then
    // combined into scaleTransform, which painting and hit-testing use.
    switch (getScale().getOrdinal())
    {
      // Width and height scale on their own, so the view fills the pane and may distort.
      case 1: 
        sx = w / vw;
        sy = h / vh;
        dx = 0;
        dy = 0;
        break;
        
      // One factor is shared and taken from the tighter axis, so the aspect ratio is kept. The
      // other axis is aligned within the leftover space.
      case 2: 
        sx = sy = Math.min(w/vw, h/vh);
        // An exact floating-point comparison is valid here because sx was assigned from this same
        // expression by Math.min.
        if (sx == w/vw)            // width is equal so h/vh is bigger
        {
          dx = 0;
          dy = doValign(h, sx * vh);
        }
        else
        {
          dx = doHalign(w, sx * vw);
          dy = 0;
        }
        break;
        
      // Only the width scales; the height stays 1:1 and is aligned vertically.
      case 3: 
        sx = w / vw;
        sy = 1;
        dx = 0;
        dy = doValign(h, vh);
        break;
        
      // Only the height scales; the width stays 1:1 and is aligned horizontally.
      case 4: 
        sx = 1;
        sy = h / vh;
        dx = doHalign(w, vw);
        dy = 0;
        break;

      default: // BScaleMode.none
        sx = sy = 1;
        dx = doHalign(w, vw);
        dy = doValign(h, vh);
    }

    // Small negative offsets between -1 and 0 snap to 0, so floor does not push them to -1. For
    // example, -0.5 becomes 0, while -1.5 floors to -2.
    if (dx > -1 && dx < 0) dx = 0;
    if (dy > -1 && dy < 0) dy = 0;
    dx = Math.floor(dx);
    dy = Math.floor(dy);
    // The translate comes before the scale, so dx and dy are in pane pixels and are not multiplied
    // by sx or sy.
    scaleTransform = BTransform.make(new BTransform.Transform[] { new BTransform.Translate(dx, dy), new BTransform.Scale(sx, sy) });

    for (int i = 0; i < kids.length; i++)
    {
      BLayout l = kids[i].getLayout();
      // Children without a layout are not positioned here and keep their current bounds.
      if (!l.isNull())
      {
        // The preferred size is computed up front because unit 2 widths and heights read it.
        kids[i].computePreferredSize();
        // unit 1 is a percentage of the view size, unit 2 uses the preferred size
        double x  = l.getX();
        double y  = l.getY();
        double rw = l.getWidth();
        double rh = l.getHeight();
        // A value in unit 1 is a percentage of the view size. For example, x = 25 with vw = 200
        // gives 50. Any other unit is used as given.
        if (l.getXUnit() == 1)      x  = x / 100 * vw;
        if (l.getYUnit() == 1)      y  = y / 100 * vh;
        if (l.getWidthUnit() == 1)  rw = rw / 100 * vw;
        else
        if (l.getWidthUnit() == 2)  rw = kids[i].getPreferredWidth();
        if (l.getHeightUnit() == 1) rh = rh / 100 * vh;
        else
        if (l.getHeightUnit() == 2) rh = kids[i].getPreferredHeight();
        
        // Bounds are in view coordinates; scaleTransform maps them to the screen only at paint
        // time and in hit-testing.
        kids[i].setBounds(x, y, rw, rh);
      }
    }
  }
  
  /**
   * This returns the left offset of content of width vw within width dw. Right alignment leaves
   * one extra pixel. When the content is wider than dw, the result is negative.
   */
  private final double doHalign(double dw, double vw)
  {
    BHalign ha = getHalign();
    if      (ha == BHalign.left)   return 0;
    else if (ha == BHalign.center) return (dw - vw) / 2;
    else                           return dw - vw - 1;
  }

  private final double doValign(double dh, double vh)
  {
    BValign va = getValign();
    if      (va == BValign.top)    return 0;
    else if (va == BValign.center) return (dh - vh) / 2;
    else                           return dh - vh - 1;
  }
  
  public BWidget childAt(Point p)
  {
    // The point is mapped back from pane pixels into view coordinates before the normal child
    // lookup.
    return super.childAt(scaleTransform.getInverse().transform(p, null));
  }

  public BWidget[] childrenAt(Point p)
  {
    Point q = scaleTransform.getInverse().transform(p, null);

    Class cls = widgetClass;
    if (cls == null)
    {
      cls = loadClass("[Ljavax.baja.ui.BWidget;", false);
      widgetClass = cls;
    }
    Array a = new Array(cls);
    BWidget[] ch = getChildWidgets();
    // The loop walks children from last to first, so the topmost painted child comes first in the
    // result.
    for (int i = ch.length - 1; i >= 0; --i)
    {
      BWidget c = ch[i];
      if (c.isVisible())
      {
        if (c.contains(q.x - c.getX(), q.y - c.getY()))
        {
           a.add(c);
        }
      } 
    }
    // This returns null, not an empty array, when no visible child contains the point.
    if (a.size() == 0) return null;
    return (BWidget[]) a.trim();
  }

  public Point translateToChild(BWidget c, Point p)
  {
    // The inverse transform writes its result into p, so the caller's point is changed in place.
    return super.translateToChild(c, scaleTransform.getInverse().transform(p, p));    
  }
  
  public Point translateFromChild(BWidget c, Point p)
  {
    // This is the reverse of translateToChild: it adds the child's offset, then applies the
    // forward transform. It also changes p in place.
    p.x += c.getX();
    p.y += c.getY();
    return scaleTransform.transform(p, p);
  }    
  
  public void paint(Graphics g)
  {
    BBrush bkg = getBackground();
    // The background covers the whole pane in untransformed pixels, including any space left over
    // by alignment.
    if (!bkg.isNull())
    {
      g.setBrush(bkg);
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    
    g.push();
    
    try
    {
      g.transform(scaleTransform);
      // The clip is one unit larger than the view, so content on the far right or bottom edge is
      // not cut off.
      g.clip(0, 0, getViewSize().width + 1, getViewSize().height + 1);
      
      // When an offset is negative, the graph paper starts at the matching view coordinate, so it
      // begins at the visible edge.
      if (paintGraphPaper)
        graphPaper.fillRect(g, 
                            dx < 0 ? -dx * sx : 0,
                            dy < 0 ? -dy * sy : 0, 
                            getWidth()  / sx, 
                            getHeight() / sy);
      boolean hatch = false;
      if (paintHatching && hatchable())
      {
        hatch = true;
      }

      // Children are painted while the scale transform is still active; the finally block pops it
      // even if painting throws.
      paintKids(g, hatch);
    }
    finally
    {
      g.pop();
    }
  }
  
  protected void paintKids(Graphics g, boolean hats)
  {
    IGeom cb = g.getClip();
       
    BWidget[] ch = getChildWidgets();
    BWidget kid;
    for (int i = 0; i < ch.length; ++i)
    {
      kid = ch[i];
      if (kid.isVisible())
      {
        double nx = kid.getX();
        double ny = kid.getY();
        double nw = kid.getWidth();
        double nh = kid.getHeight();
        
        // With overrideClip set, every visible child is painted, even those outside the current
        // clip.
        if (overrideClip || cb.intersects(nx, ny, nw, nh))
        {
          g.push();
          
          try
          {
            g.clip(nx, ny, nw, nh);
            g.translate(nx, ny);
            kid.paint(g);
            // BShape children get no hatching. The extra scale is applied on top of the child's
            // translation before hatching fills its area.
            if (hats && !(kid instanceof BShape))
            {
              g.transform(BTransform.makeScale(sx, sy));
              hatching.fillRect(g,
                                dx + nx < 0 ? -(dx + nx) * sx : 0,
                                dy + ny < 0 ? -(dy + ny) * sy : 0, 
                                nw / sx, nh / sy);
            }
          }
          catch(Throwable e) { e.printStackTrace(); }
          finally
          {        
            g.pop();
          }
        }
      }
    }
  }
  
  private final boolean hatchable()
  {
    // Hatching is disabled when any ancestor is also a canvas pane, and when this pane sits in a
    // tab of a BTabbedPane whose label pane is not the selected one.
    for (BWidget n = getParentWidget(); n != null; n = n.getParentWidget())
    {
      if (n instanceof BCanvasPane) return false;
      if (n instanceof BLabelPane && 
        n.getParentWidget() instanceof BTabbedPane &&
          ((BTabbedPane)n.getParentWidget()).getSelectedLabelPane() != n) return false;
    }
    return true;
  }  
  
  public Object fw(int operator, Object a, Object b, Object c, Object d)
  {
    // Operator 304 reads a and b as option arrays. For graph paper these are an on flag, a size
    // and a color; for hatching, an on flag and a color. The helpers are created lazily on first
    // use. The call is always passed on to super.
    if (operator == 304)
    {
      Object[] gops = (Object[])a, hops = (Object[])b;
      paintGraphPaper = (Boolean)gops[0];
      if (paintGraphPaper)
      {
        if (graphPaper == null)
          graphPaper = GxEnv.get().makeGraphPaper();
        graphPaper.setSize((Integer)gops[1]);
        graphPaper.setColor((BColor)gops[2]);
      }

      paintHatching = (Boolean)hops[0];
      if (paintHatching)
      {
        if (hatching == null)
          hatching = GxEnv.get().makeHatching();
        hatching.setColor((BColor)hops[1]);
      }
    }
    
    return super.fw(operator, a, b, c, d);
  }  

////////////////////////////////////////////////////////////////
// Resource Access
////////////////////////////////////////////////////////////////  

  /**
   * Return the icon used to visualize this widget.
   *
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("widgets/canvasPane.png");

  /**
   * This is BTransform.DEFAULT until the first doLayout.
   */
  public BTransform getScaleTransform() { return scaleTransform; }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  public BCanvasPane() { initFields(); }  

  private void initFields() 
  { 
    overrideClip = false;
    scaleTransform = BTransform.DEFAULT;
  }
  
  public boolean overrideClip;  
  
////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////      
  
  private BTransform scaleTransform;  
  /**
   * These values are set in doLayout and reused by paint for the graph paper and hatching offsets.
   */
  private double sx;
  private double sy;
  private double dx;
  private double dy;
  
  private boolean paintGraphPaper;
  private boolean paintHatching;
  private GraphPaper graphPaper;
  private Hatching hatching;
  
////////////////////////////////////////////////////////////////
// Class Loading
////////////////////////////////////////////////////////////////  
  
  static Class widgetClass;
  static Class canvasPaneClass;
  public static final Type TYPE;
  static
  {
    Class cls = canvasPaneClass;
    if (canvasPaneClass == null)
    {
      cls = loadClass("[Ljavax.baja.ui.pane.BCanvasPane;", false);
      canvasPaneClass = cls;
    }
    TYPE = Sys.loadType(cls);
  }

  /**
   * With array false, the array class named by typeSig is loaded and its element class is
   * returned. A missing class becomes NoClassDefFoundError.
   */
  static Class loadClass(String typeSig, boolean array)
  {
    try
    {
      Class cls = Class.forName(typeSig);
      if (!array) cls = cls.getComponentType();
      return cls;
    }
    catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }  

}
