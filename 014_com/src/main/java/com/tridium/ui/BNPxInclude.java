package com.tridium.ui;

import com.tridium.gx.util.ColorUtil;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BEllipseGeom;
import javax.baja.gx.BPathGeom;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.gx.IPathGeom;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLayout;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BCanvasPane;
import javax.baja.ui.px.BPxInclude;
import javax.baja.ui.shape.BEllipse;
import javax.baja.ui.shape.BPath;

/**
 * Px include widget that can recolor, flip, mirror and rotate the included graphic. Each transform
 * runs once per change, tracked by the last* fields.
 */
public class BNPxInclude extends BPxInclude
{
  /*-
  class BNPxInclude
  {
    properties
    {
      fill         : BColor              -- null:Default=null
      rotation     : int                -- degrees=0
      flip         : boolean             -- vertical axis
      mirror       : boolean             -- horizontal axis
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ui.BNPxInclude(2092856794)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "fill"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code fill} property.
   * @see com.tridium.ui.BNPxInclude#getFill
   * @see com.tridium.ui.BNPxInclude#setFill
   */
  public static final Property fill = newProperty(0, BColor.NULL, null);
  
  /**
   * Get the {@code fill} property.
   * @see com.tridium.ui.BNPxInclude#fill
   */
  public BColor getFill() { return (BColor)get(fill); }
  
  /**
   * Set the {@code fill} property.
   * @see com.tridium.ui.BNPxInclude#fill
   */
  public void setFill(BColor v) { set(fill, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "rotation"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code rotation} property.
   * @see com.tridium.ui.BNPxInclude#getRotation
   * @see com.tridium.ui.BNPxInclude#setRotation
   */
  public static final Property rotation = newProperty(0, 0, null);
  
  /**
   * Get the {@code rotation} property.
   * @see com.tridium.ui.BNPxInclude#rotation
   */
  public int getRotation() { return getInt(rotation); }
  
  /**
   * Set the {@code rotation} property.
   * @see com.tridium.ui.BNPxInclude#rotation
   */
  public void setRotation(int v) { setInt(rotation, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "flip"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code flip} property.
   * @see com.tridium.ui.BNPxInclude#getFlip
   * @see com.tridium.ui.BNPxInclude#setFlip
   */
  public static final Property flip = newProperty(0, false, null);
  
  /**
   * Get the {@code flip} property.
   * @see com.tridium.ui.BNPxInclude#flip
   */
  public boolean getFlip() { return getBoolean(flip); }
  
  /**
   * Set the {@code flip} property.
   * @see com.tridium.ui.BNPxInclude#flip
   */
  public void setFlip(boolean v) { setBoolean(flip, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "mirror"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code mirror} property.
   * @see com.tridium.ui.BNPxInclude#getMirror
   * @see com.tridium.ui.BNPxInclude#setMirror
   */
  public static final Property mirror = newProperty(0, false, null);
  
  /**
   * Get the {@code mirror} property.
   * @see com.tridium.ui.BNPxInclude#mirror
   */
  public boolean getMirror() { return getBoolean(mirror); }
  
  /**
   * Set the {@code mirror} property.
   * @see com.tridium.ui.BNPxInclude#mirror
   */
  public void setMirror(boolean v) { setBoolean(mirror, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPxInclude.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /////////////////////////////////////////////////////////////////////////
  // Widget
  /////////////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    // Rotation is applied after the base size is computed. A 90 or 270 degree turn swaps width and
    // height, so 100x40 becomes 40x100.
    super.computePreferredSize();

    // do nothing in offline mode
    if (!isLoaded()) return;
    
    // adjust for rotations of 90 and 270 degrees
    int nr = getNormalizedRotation();
    // Uses the normalized value, so -90 is treated like 270 here.
    if (nr == 90 || nr == 270)
    {
      setPreferredSize(getPreferredHeight(), getPreferredWidth());
    }
  }

  public void doLayout(BWidget[] kids)
  {
    // use default px layout when offline
    if (!isLoaded())
    {
      super.doLayout(kids);
      return;
    }

    // Nothing to transform until the px content has produced a root widget.
    BWidget root = getRootWidget();
    if (root == null)
      return;
      
    // call colorize if the fill has changed
    if (lastFill != getFill())
    {
      // The comparison is by reference, so setting an equal but distinct color recolors again.
      colorize();
    }
    
    // call flip if flip state has changed
    if (lastFlip != getFlip())
    {
      // flip() only records lastFlip when the root is a BCanvasPane, so for other roots it is
      // retried on every layout.
      flip();
    }

    // call mirror if mirror state has changed
    if (lastMirror != getMirror())
    {
      mirror();
    }

    // swap layout size if rotation state has changed
    if (lastRotation != getRotation())
    {
      // Compares the raw rotation; rotate() normalizes it, so -90 is swapped like 270.
      rotate();
    }

    // call super
    super.doLayout(kids);

    // now rotate
    int r = getNormalizedRotation();

    // handle 90 or 270 degree rotation
    if (r == 90 || r == 270)
    {
      // assumes top level widget is BCanvasPane with no insets
      getRootWidget().setBounds(0, 0, getHeight(), getWidth());
    }
  }

  /**
   * Paints children rotated about the widget origin. The translation moves the rotated content
   * back into the 0..w, 0..h box.
   */
  public void paint(Graphics g)
  {
    // skip the first paint and request a relayout instead
    if (firstTime)
    {
      // The first paint only triggers a layout, so the transforms are applied before anything is
      // drawn.
      firstTime = false;
      relayout();
      return;
    }
    
    // Push and pop keep the translate and rotate from leaking into sibling painting, even when a
    // child paint throws.
    g.push();
    try
    {
      int r = getNormalizedRotation();
      double w = getWidth();
      double h = getHeight();

      if (r != 0)
      {
        switch(r)
        {
          case 90:  g.translate(w, 0);  break;
          case 180: g.translate(w, h);  break;
          case 270: g.translate(0, h);  break;
          // Any other angle, such as 45 or 360, paints unrotated.
          default:  r = 0;
        }
        g.transform(BTransform.makeRotate(r));
      }
  
      // call super to paint children
      super.paint(g);
    }
    finally
    {
      g.pop();
    }
  }
  
  /**
   * Returns the rotation shifted by 360 degrees when it is
   * negative or above 360.
   */
  private final int getNormalizedRotation()
  {
    // Only one wrap is applied: -90 gives 270 and 450 gives 90, but 360 stays 360 and 800 gives
    // 440.
    int r = getRotation();
    if (r < 0) r = 360 + r;
    if (r > 360) r -= 360;
    return r;
  }
  
  /////////////////////////////////////////////////////////////////////////
  // Methods
  /////////////////////////////////////////////////////////////////////////

  public void colorize()
  {
    BWidget root = getRootWidget();
    if (root != null)
    {
      // A null fill means the original colors. Those can only be restored by reloading the px
      // content, because colorize overwrites them in place.
      if (getFill().isNull())
      {
        // only perform if was not null
        if (lastFill != null)
        {
          reload();
          lastFlip = false;
          lastMirror = false;
        }
      }
      else
      {
        colorize(root);
      }
      // Recorded even when unchanged, so doLayout does not call colorize again until the fill
      // changes.
      lastFill = getFill();
    }
  }
  /**
   * Recursively recolors every brush and color property. Canvas panes are skipped so their
   * backgrounds keep their color, but their children are still visited.
   */
  private final void colorize(BWidget wid)
  {
    if (!wid.getType().is(BCanvasPane.TYPE))
    {
      SlotCursor c = wid.getProperties();
      while(c.next())
      {
        Property p = c.property();
        Type t     = p.getType();
        if (t.is(BBrush.TYPE))
        {
          wid.set(p,  toFill((BBrush)wid.get(p)));
        }
        else if (t.is(BColor.TYPE))
        {
          wid.set(p, toFill((BColor)wid.get(p)));
        }
      }
    }
    
    // children
    BWidget[] kids = wid.getChildWidgets();
    for(int i=0; i<kids.length; ++i)
    {
      colorize(kids[i]);
    }
  }

  /**
   * Only solid brushes keep their own brightness. Any other paint, such as a gradient, is replaced
   * by a solid derived from mid gray #888.
   */
  private final BBrush toFill(BBrush b)
  {
    BBrush.Paint p = b.getPaint();
    BColor c;
    if (p instanceof BBrush.Solid)
      c = ((BBrush.Solid)p).getColor();
    else
      c = BColor.make("#888");
    return toFill(c).toBrush();
  }
  
  //
  // This method replaces the hue and the saturation of the given current color
  //  with the hue and saturation of the configured fill color, keeping its
  //  brightness.
  //
  private final BColor toFill(BColor c)
  {
    // Null colors stay null, so unset properties remain unset.
    if (c.isNull()) return c;
    double[] curHsb  = ColorUtil.toHsb(getFill());
    double[] origHsb = ColorUtil.toHsb(c);
    // Hue and saturation come from the fill. Brightness (index 2) stays from the original, so
    // shading survives recoloring.
    origHsb[0] = curHsb[0];
    origHsb[1] = curHsb[1];
    c = ColorUtil.toRgb(origHsb);
    return c;
  }
  
  private final void flip()
  {
    BWidget root = getRootWidget();
    if (root != null && root instanceof BCanvasPane)
    {
      BCanvasPane pane = (BCanvasPane)root;
    
      // flip vertically
      flip(root, pane.getViewSize().height);
      lastFlip = getFlip();
    }
  }
  
  /**
   * Flips shapes vertically within height h. Only absolute MoveTo and relative LineTo segments are
   * accepted, because then only the start point needs reflecting and the steps are negated. Any
   * other segment throws.
   */
  private final void flip(BWidget wid, double h)
  {
    if (wid instanceof BPath)
    {
      BPath p = (BPath)wid;
      IPathGeom.Segment[] segs = ((BPathGeom)p.getShapeGeom()).segments();
      for(int i=0; i<segs.length; ++i)
      {
        IPathGeom.Segment seg = segs[i];
        if (seg instanceof IPathGeom.MoveTo)
        {
          if (!seg.isAbsolute()) throw new RuntimeException("rel MoveTo not supported");
          double x = ((IPathGeom.MoveTo)seg).getX();
          double y = ((IPathGeom.MoveTo)seg).getY();
          // For example, with h=100 a move to y=30 becomes y=70.
          segs[i] = new IPathGeom.MoveTo(true, x, h-y);
        }
        else if (seg instanceof IPathGeom.LineTo)
        {
          if (seg.isAbsolute()) throw new RuntimeException("abs LineTo not supported");
          double x = ((IPathGeom.LineTo)seg).getX();
          double y = ((IPathGeom.LineTo)seg).getY();
          // A relative step down becomes an equal step up.
          segs[i] = new IPathGeom.LineTo(false, x, -y);
        }
        else if (seg instanceof IPathGeom.ClosePath)
        {
          // ignore
        }
        else
        {
          throw new RuntimeException("not supported: " + seg);
        }
      }
      // The geometry is rebuilt and set, because changing the segment array alone is not assumed
      // to update the shape.
      p.setShapeGeom(BPathGeom.make(segs));
    }
    else if (wid instanceof BEllipse)
    {
      BEllipse p = (BEllipse)wid;
      BEllipseGeom g = p.getGeom();
      double x = g.x();
      double y = g.y();
      double width = g.width();
      double height = g.height();
      // The top edge becomes h minus the old bottom edge. With h=100, y=10 and height 20, the new
      // y is 70.
      p.setGeom(BEllipseGeom.make(x, h-y-height, width, height));
    }
    else
    {
      // children
      BWidget[] kids = wid.getChildWidgets();
      for(int i=0; i<kids.length; ++i)
      {
        flip(kids[i], h);
      }
    }
  }
  
  private final void mirror()
  {
    BWidget root = getRootWidget();
    if (root != null && root instanceof BCanvasPane)
    {
      BCanvasPane pane = (BCanvasPane)root;
    
      // flip horizontal
      mirror(root, pane.getViewSize().width);
      lastMirror = getMirror();
    }
  }
  
  /**
   * Horizontal counterpart of flip, reflecting x within width w. It has the same segment
   * restrictions.
   */
  private final void mirror(BWidget wid, double w)
  {
    if (wid instanceof BPath)
    {
      BPath p = (BPath)wid;
      IPathGeom.Segment[] segs = ((BPathGeom)p.getShapeGeom()).segments();
      for(int i=0; i<segs.length; ++i)
      {
        IPathGeom.Segment seg = segs[i];
        if (seg instanceof IPathGeom.MoveTo)
        {
          if (!seg.isAbsolute()) throw new RuntimeException("rel MoveTo not supported");
          double x = ((IPathGeom.MoveTo)seg).getX();
          double y = ((IPathGeom.MoveTo)seg).getY();
          segs[i] = new IPathGeom.MoveTo(true, w-x, y);
        }
        else if (seg instanceof IPathGeom.LineTo)
        {
          if (seg.isAbsolute()) throw new RuntimeException("abs LineTo not supported");
          double x = ((IPathGeom.LineTo)seg).getX();
          double y = ((IPathGeom.LineTo)seg).getY();
          segs[i] = new IPathGeom.LineTo(false, -x, y);
        }
        else if (seg instanceof IPathGeom.ClosePath)
        {
          // ignore
        }
        else
        {
          throw new RuntimeException("not supported: " + seg);
        }
      }
      p.setShapeGeom(BPathGeom.make(segs));
    }
    else if (wid instanceof BEllipse)
    {
      BEllipse p = (BEllipse)wid;
      BEllipseGeom g = p.getGeom();
      double x = g.x();
      double y = g.y();
      double width  = g.width();
      double height = g.height();
      // With w=100, x=10 and width 20, the new x is 70.
      p.setGeom(BEllipseGeom.make(w-x-width, y, width, height));
    }
    else
    {
      BWidget[] kids = wid.getChildWidgets();
      for(int i=0; i<kids.length; ++i)
      {
        mirror(kids[i], w);
      }
    }
  }

  /**
   * Only swaps the width and height of the absolute layout when the orientation class changes,
   * between 0/180 and 90/270 (after normalizing, so -90 counts as 270). lastRotation is updated only
   * in those cases and holds the normalized value, while doLayout compares it with the raw one. So
   * rotate runs again on each layout after other changes, such as 0 to 180, and for a raw value
   * that normalizing changes, such as -90; those runs swap nothing.
   */
  private final void rotate()
  {
    int lr = lastRotation;
    int nr = getNormalizedRotation();
    
    // cache old layout
    double x = getX();
    double y = getY();
    double w = getWidth();
    double h = getHeight();
    
    // if switching between horizontal and vertical, then swap w and h
    if ((lr==0||lr==180)&&(nr==90||nr==270))
    {
      setLayout(BLayout.makeAbs(x, y, h, w));
      lastRotation = nr;
    }
    else if ((lr==90||lr==270)&&(nr==0||nr==180))
    {
      setLayout(BLayout.makeAbs(x, y, h, w));
      lastRotation = nr;
    }
  }

  /////////////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////////////

  BColor  lastFill;
  boolean lastFlip;
  boolean lastMirror;
  int     lastRotation;
  /**
   * Set to false by the first paint, which defers drawing until after a relayout.
   */
  boolean firstTime = true;
}
