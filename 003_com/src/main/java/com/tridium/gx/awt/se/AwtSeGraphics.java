/*
 * Wraps a Java2D Graphics2D for gx drawing: brushes, pens and transforms are converted to cached
 * AWT peers before being applied, and geometry is drawn through its shape peer. Simple lines and
 * rectangles reuse scratch shape objects. Shapes are drawn with antialiasing on, while each string
 * draw temporarily turns shape antialiasing off, and text antialiasing too for fonts that are not
 * antialiased, then restores the defaults.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.awt.AwtGraphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import javax.baja.gx.BBrush;
import javax.baja.gx.BPen;
import javax.baja.gx.BTransform;
import javax.baja.gx.IGeom;

public class AwtSeGraphics
  extends AwtGraphics
{

  public AwtSeGraphics(Graphics2D g)
  {
    super(g);
  }

  /**
   * Override the renderingHints of the relevant Graphics2D by either using those
   * from the desktop (if defined) or setting any hints required.
   */
  public void useAntiAliasing(boolean useAntiAliasing)
  {
    // always use desktop hints if available, but if they are not then set
    // our own rendering hints
    Map x =  (Map)Toolkit.getDefaultToolkit()
                    .getDesktopProperty("awt.font.desktophints");

    if( x != null )
    {
      // The desktop font hints are merged in here, but in both branches setAntiAliasHints then
      // sets text antialiasing to LCD HRGB.
      g.addRenderingHints(x);
    }
    else
    {
       g.setRenderingHint(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
    }

    setAntiAliasHints();
  }

/////////////////////////////////////////////////////////////////
// Context
/////////////////////////////////////////////////////////////////

  public void setBrush(BBrush p)
  {
    brush = p;
    g.setPaint(AwtSeEnv.peer(p));

    // Inverse brushes draw in XOR mode against white; every other brush resets to normal paint
    // mode so that an earlier XOR brush does not carry over.
    if (p.getPaint() instanceof BBrush.Inverse)
      g.setXORMode(Color.white);
    else
      g.setPaintMode();
  }

  public void setPen(BPen p)
  {
    pen = p;
    g.setStroke(AwtSeEnv.peer(p));
  }

  public void transform(BTransform t)
  {
    g.transform(AwtSeEnv.peer(t));
  }

  public void translate(double x, double y)
  {
    g.translate(x, y);
  }

  public void clip(double x, double y, double w, double h)
  {
    // Graphics2D.clip intersects with the current clip, so successive calls can only shrink the
    // drawable area.
    rect.setRect(x, y, w, h);
    g.clip(rect);
  }

/////////////////////////////////////////////////////////////////
// Draw Strings
/////////////////////////////////////////////////////////////////

  /**
   * Draw with the font's anti-alias hints, then restore the default hints.
   */
  public void drawString(String s, double x, double y)
  {
    setFontAntiAliasHints();
    super.drawString(s, x, y);
    // Restoring sets text antialiasing back to LCD HRGB even if it held a different value before
    // the string was drawn.
    setAntiAliasHints();
  }

  /**
   * Draw with the font's anti-alias hints, then restore the default hints.
   */
  public void drawString(char[] chars, int offset, int len, double x, double y)
  {
    setFontAntiAliasHints();
    super.drawString(chars, offset, len, x, y);
    setAntiAliasHints();
  }

  private void setFontAntiAliasHints()
  {

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                       RenderingHints.VALUE_ANTIALIAS_OFF);

    // if the font isn't anti-aliased use that hint too
    if( !font.isAntiAliased() )
    {
      g.setRenderingHint(
               RenderingHints.KEY_TEXT_ANTIALIASING,
               RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

  }

  private void setAntiAliasHints()
  {

    g.setRenderingHint(
               RenderingHints.KEY_ANTIALIASING,
               RenderingHints.VALUE_ANTIALIAS_ON);

    g.setRenderingHint(
               RenderingHints.KEY_TEXT_ANTIALIASING,
               RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
  }

/////////////////////////////////////////////////////////////////
// Scan Conversion
/////////////////////////////////////////////////////////////////

  public void stroke(IGeom g)
  {
    this.g.draw(AwtSeEnv.peer(g).shape());
  }

  public void fill(IGeom g)
  {
    this.g.fill(AwtSeEnv.peer(g).shape());
  }

  public void strokeLine(double x1, double y1, double x2, double y2)
  {
    // A zero-length line is filled as a 1 by 1 rectangle at that point, using the brush rather
    // than the pen, so it still leaves a mark.
    if (x1 == x2 && y1 == y2)
     this.fillRect(x1, y1, 1.0, 1.0);
    else
    {
      line.setLine(x1, y1, x2, y2);
      g.draw(line);
    }
  }

  public void fillRect(double x, double y, double w, double h)
  {
    rect.setRect(x, y, w, h);
    g.fill(rect);
  }

  public void strokeRect(double x, double y, double w, double h)
  {
    rect.setRect(x, y, w, h);
    g.draw(rect);
  }

  /**
   * Scratch shapes are overwritten by each draw, fill or clip call instead of new ones being
   * allocated.
   */
  Line2D.Double line = new Line2D.Double();
  Rectangle2D.Double rect = new Rectangle2D.Double();
  Ellipse2D.Double ellipse = new Ellipse2D.Double();
  boolean useAA = false;
}
