/*
 * Holds the current AWT Graphics2D plus the gx brush, pen and font state, and maps gx drawing
 * calls onto it with coordinates truncated to int. push() saves a copy of the current context on a
 * stack, and pop() disposes the current one and restores the saved copy, so the two calls must
 * pair; dispose() releases the current context and every saved copy. Subclasses supply the
 * remaining Graphics operations, including the rectangle clip that clip(IGeom) calls.
 */
package com.tridium.gx.awt;

import com.tridium.gx.DefaultGeomPeer;

import java.awt.Graphics2D;
import java.util.Stack;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.gx.IGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;

/**
 * AwtGraphics encapsulates the platform's
 * graphics API (ie, Java AWT Graphics2D).
 */
public abstract class AwtGraphics implements Graphics
{

/////////////////////////////////////////////////////////////////
// API
/////////////////////////////////////////////////////////////////

  public final java.awt.Graphics2D getAwtGraphics() { return g; }

  public final BBrush getBrush() { return brush; }
  public final void setBrush(BColor color) { setBrush(color.toBrush()); }

  public final BPen getPen() { return pen; }

  public final BFont getFont() { return font; }
  public final void setFont(BFont font) 
  { 
    this.font = font;
    // The AWT font comes from the BFont's cached peer, so the gx font and the Graphics2D font stay
    // in step.
    this.g.setFont(AwtEnv.peer(font).awtFont);
  }

  public final IGeom getClip() { return getClipBounds(); }

  public final IRectGeom getClipBounds()
  { 
    java.awt.Rectangle r = g.getClipRect();
    // With no clip set, the device bounds are used, so callers always get a rectangle.
    if (r == null) r = g.getDeviceConfiguration().getBounds();
    return new RectGeom(r.x, r.y, r.width, r.height);
  }

  public final void clip(IGeom geom)
  {    
    // Any geometry is reduced to a rectangle before clipping.
    IRectGeom rect = DefaultGeomPeer.toRect(geom);
    clip(rect.x(), rect.y(), rect.width(), rect.height());
  }

  public void drawString(String text, double x, double y)
  { 
    if (text == null) return;
    g.drawString(text, (int)x, (int)y); 
    if (font.isUnderline()) drawUnderline(text, x, y);
  }

  public void drawString(char[] data, int i, int len, double x, double y)
  { 
    g.drawChars(data, i, len, (int)x, (int)y);
    if (font.isUnderline()) drawUnderline(new String(data, i, len), x, y);
  }

  public final void drawImage(BImage image, double x, double y)
  {
    java.awt.Image jimg = AwtEnv.peer(image).image();  // JAVASE
    if (jimg != null)
      g.drawImage(jimg, (int)x, (int)y, null); 
  }

  private final void drawUnderline(String text, double x, double y)
  {
    int len = (int)font.width(text);
    // The underline sits 2 pixels below the baseline and spans the text width measured in the
    // current font; e.g. at (10.7, 20) with width 30.4 it runs from (10,22) to (40,22).
    g.drawLine((int)x, (int)y+2, (int)x+len, (int)y+2); 
  }

/////////////////////////////////////////////////////////////////
// Native
/////////////////////////////////////////////////////////////////
  
  public void push() 
  { 
    stack.push(g.create()); 
  }

  public void pop() 
  { 
    // With nothing pushed, pop leaves the current context in place rather than disposing it.
    if (!stack.empty())
    {
      g.dispose();
      g = (Graphics2D)stack.pop();
    }
  }

  public final void dispose()
  { 
    g.dispose();
    g = null;
    
    while (!stack.empty())
    {
      g = (Graphics2D)stack.pop();
      g.dispose();
      g = null;
    }
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  protected BFont font;
  protected BBrush brush;
  protected BPen pen;
  
  protected java.awt.Graphics2D g;  // JAVASE
  
/////////////////////////////////////////////////////////////////
// Initialization
/////////////////////////////////////////////////////////////////

  private final void initStack() {stack = new Stack();}

  public AwtGraphics(java.awt.Graphics2D g)
  { 
    initStack();

    this.g = g; 
    brush = BBrush.DEFAULT;
    font = BFont.DEFAULT; 
    pen = BPen.DEFAULT; 
  }
  
  java.util.Stack stack;
}
