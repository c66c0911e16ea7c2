package com.tridium.svg.gx;

import java.io.PrintWriter;
import java.util.Stack;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.gx.IEllipseGeom;
import javax.baja.gx.IGeom;
import javax.baja.gx.ILineGeom;
import javax.baja.gx.IPathGeom;
import javax.baja.gx.IPolygonGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.xml.XWriter;

/**
 * SvgGraphics is an implementation of Graphics which can be used to
 * render GX components to vector output using the Scalable Vector Graphics
 * (SVG) format.
 */
public class SvgGraphics
  implements Graphics
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public SvgGraphics(PrintWriter writer, int width, int height)
  {
    // output header
    this.writer = writer;
    // Every w() call prints to the same PrintWriter that drawString later passes to XWriter.safe,
    // so text and markup stay in order.
    out = new Writer();
    brush  = BBrush.DEFAULT;
    font   = BFont.DEFAULT;
    pen    = BPen.DEFAULT;
    this.width = width;
    this.height = height;
    // The viewBox spans width by height, so drawing coordinates in that range scale to fill the
    // whole viewport.
    out.w("<?xml version='1.0' standalone='no'?>").nl();
    out.w("<!DOCTYPE svg PUBLIC '-//W3C//DTD SVG 1.1//EN'");
    out.w(" 'http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd'>").nl();
    out.w("<svg width='100%' height='100%'");
    out.w(" viewBox='0 0 ").w(width).w(" ").w(height).w("'");
    out.w(" version='1.1' xmlns='http://www.w3.org/2000/svg'>").nl();

    // default clip
    clip(0, 0, width, height);
  }

////////////////////////////////////////////////////////////////
// Options
////////////////////////////////////////////////////////////////

  public void useAntiAliasing(boolean aa)
  {
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BBrush getBrush()
  {
    return brush;
  }

  public void setBrush(BBrush brush)
  {
    BBrush.Paint p = brush.getPaint();
    // Only solid brushes are kept as they are. A gradient falls back to the colour of its first
    // stop, and any other paint becomes white, so every brush written out is a plain colour.
    if (p instanceof BBrush.Solid) this.brush = brush;
    else if (p instanceof BBrush.Gradient) this.brush = ((BBrush.Gradient)p).getStops()[0].getColor().toBrush();
    else this.brush = BColor.white.toBrush();
  }

  public void setBrush(BColor color)
  {
    setBrush(color.toBrush());
  }

  public BPen getPen()
  {
    return pen;
  }

  public void setPen(BPen pen)
  {
    this.pen = pen;
  }

  public BFont getFont()
  {
    return font;
  }

  public void setFont(BFont font)
  {
    this.font = font;
  }

////////////////////////////////////////////////////////////////
// Transform
////////////////////////////////////////////////////////////////

  public void transform(BTransform xform)
  {
  }

  /**
   * Translations add up until pop restores the saved values. Most shapes add tx and ty to each
   * coordinate, while paths use a transform attribute instead.
   */
  public void translate(double dx, double dy)
  {
    tx += dx;
    ty += dy;
  }

////////////////////////////////////////////////////////////////
// Clip
////////////////////////////////////////////////////////////////

  public IGeom getClip()
  {
    return clip;
  }

  public IRectGeom getClipBounds()
  {
    return clip.bounds();
  }

  public void clip(IGeom clip)
  {
    setClip(clip, tx, ty);
  }

  /** Sets the clip as it stands under the translation atX, atY. */
  private void setClip(IGeom clip, double atX, double atY)
  {
    this.clip = clip;
    clipTx = atX;
    clipTy = atY;
    // Each clip gets a new id, and each element drawn afterwards refers to clip plus the current
    // count. Elements already written keep the clip that was in force when they were drawn.
    clipCount++;

    // Only the bounding rectangle of the clip is written, so a non-rectangular clip is widened to
    // its bounds. The translation atX, atY is added to these coordinates.
    IRectGeom geom = clip.bounds();
    double x = atX+geom.x(), y = atY+geom.y(), w = geom.width(), h = geom.height();

    out.w("<clipPath id='clip").w(String.valueOf(clipCount)).w("'>");
    // The outline uses relative moves. For example, x=10, y=20, w=30, h=40 gives "M10.0,20.0 h
    // 30.0 v 40.0 h -30.0 z".
    out.w("<path d='M").w(x).w(",").w(y).w(" ");
    out.w(" h ").w(w);
    out.w(" v ").w(h);
    out.w(" h ").w(-w);
    out.w(" z' />");
    out.w("</clipPath>").nl();
  }

  public void clip(double x, double y, double w, double h)
  {
    clip(new RectGeom(x, y, w, h));
  }

////////////////////////////////////////////////////////////////
// Drawing
////////////////////////////////////////////////////////////////

  public void stroke(IGeom geom)
  {
    // The case numbers are the values returned by getGeomCase. Any other value draws nothing.
    switch (geom.getGeomCase())
    {
      case 2 : // rect
        IRectGeom rect = (IRectGeom)geom;
        strokeRect(rect.x(), rect.y(), rect.width(), rect.height());
        break;
      case 1: // line
        ILineGeom line = (ILineGeom)geom;
        strokeLine(line.x1(), line.y1(), line.x2(), line.y2());
        break;
      case 3: // ellipse
        strokeEllipse((IEllipseGeom)geom);
        break;
      case 4: // polygon
        strokePolygon((IPolygonGeom)geom);
        break;
      case 5: // path
        strokePath((IPathGeom)geom);
        break;
    }
  }

  public void fill(IGeom geom)
  {
    // There is no line case here, so filling a line geometry writes nothing.
    switch (geom.getGeomCase())
    {
      case 2 : // rect
        IRectGeom rect = (IRectGeom)geom;
        fillRect(rect.x(), rect.y(), rect.width(), rect.height());
        break;
      case 3: // ellipse
        fillEllipse((IEllipseGeom)geom);
        break;
      case 4: // polygon
        fillPolygon((IPolygonGeom)geom);
        break;
      case 5: // path
        fillPath((IPathGeom)geom);
        break;
    }
  }

  public void strokeLine(double x1, double y1, double x2, double y2)
  {
    out.w("<line clip-path='url(#clip").w(String.valueOf(clipCount)).w(")'");
    // The stroke colour comes from the brush. The pen is stored but never written.
    out.w(" stroke='").w(brush).w(("'"));
    out.w(" x1='").w(tx+x1).w(("'")).w(" y1='").w(ty+y1).w("'");
    out.w(" x2='").w(tx+x2).w(("'")).w(" y2='").w(ty+y2).w("'");
    out.w("/>").nl();
  }


  /**
   * Paint the outline of a rectangle using the current brush.
   */
  public void strokeRect(double x, double y, double w, double h)
  {
    out.w("<rect clip-path='url(#clip").w(String.valueOf(clipCount)).w(")'");
    out.w(" fill='none' stroke='").w(brush).w(("'"));
    out.w(" x='").w(tx+x).w(("'")).w(" y='").w(ty+y).w("'");
    out.w(" width='").w(w).w(("'")).w(" height='").w(h).w("'");
    out.w("/>").nl();
  }

  /**
   * Paint a rectangle filled up using the current brush.
   */
  public void fillRect(double x, double y, double w, double h)
  {
    out.w("<rect clip-path='url(#clip").w(String.valueOf(clipCount)).w(")'");
    out.w(" stroke='none' fill='").w(brush).w(("'"));
    out.w(" x='").w(tx+x).w(("'")).w(" y='").w(ty+y).w("'");
    out.w(" width='").w(w).w(("'")).w(" height='").w(h).w("'");
    out.w("/>").nl();
  }

  /**
   * Paint a text string left aligned with its anchor at the
   * specified position.  The y coordinate specifies the
   * baseline of the string.  Use the current font and brush.
   */
  public void drawString(String s, double x, double y)
  {
    drawString(s.toCharArray(), 0, s.length(), x, y);
  }

  /**
   * Paint a text string left aligned with its anchor at the
   * specified position.  The y coordinate specifies the
   * baseline of the string.  Use the current font and brush.
   */
  public void drawString(char[] buf, int off, int len, double x, double y)
  {
    try
    {
      out.w("<text clip-path='url(#clip").w(String.valueOf(clipCount)).w(")'");
      out.w(" x='").w(tx+x).w(("'")).w(" y='").w(ty+y).w("'");
      out.w(" fill='").w(brush).w("'");
      out.w(" font-family='").w(font.getName()).w("'");
      out.w(" font-size='").w(font.getSize()).w("'");
      if (font.isBold()) out.w(" font-weight='bold'");
      out.w(">");
      for (int i=off; i<off+len; ++i)
        XWriter.safe(writer, buf[i], false);
      out.w("</text>").nl();
    }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

  /**
   * Images are not rendered.
   */
  public void drawImage(BImage image, double x, double y)
  {
  }

////////////////////////////////////////////////////////////////
// Vector Geometry
////////////////////////////////////////////////////////////////

  /**
   * Paint the outline of an ellipse or circle inscribed
   * in the specified rectangle. See fillEllipse.
   */
  private void strokeEllipse(IEllipseGeom geom)
  {
    // The ellipse is inscribed in the geometry's box. For example, x=10 and width=20 give rx=10
    // and cx=20.
    double rx = geom.width()/2.0;
    double ry = geom.height()/2.0;
    double cx = geom.x() + rx;
    double cy = geom.y() + ry;

    out.w("<ellipse clip-path='url(#clip").w(String.valueOf(clipCount)).w(")'");
    out.w(" fill='none' stroke='").w(brush).w(("'"));
    out.w(" cx='").w(tx+cx).w(("'")).w(" cy='").w(ty+cy).w("'");
    out.w(" rx='").w(rx).w(("'")).w(" ry='").w(ry).w("' />");
  }

  /**
   * Paint an ellipse or circle filled up with the current brush
   * inscribed in the specified rectangle.
   */
  private void fillEllipse(IEllipseGeom geom)
  {
    double rx = geom.width()/2.0;
    double ry = geom.height()/2.0;
    double cx = geom.x() + rx;
    double cy = geom.y() + ry;

    out.w("<ellipse clip-path='url(#clip").w(String.valueOf(clipCount)).w(")'");
    out.w(" stroke='none' fill='").w(brush).w(("'"));
    out.w(" cx='").w(tx+cx).w(("'")).w(" cy='").w(ty+cy).w("'");
    out.w(" rx='").w(rx).w(("'")).w(" ry='").w(ry).w("' />");
  }

  /**
   * Paint the outline of a polygon.
   */
  private void strokePolygon(IPolygonGeom geom)
  {
    out.w("<polygon clip-path='url(#clip").w(String.valueOf(clipCount)).w(")'");
    out.w(" fill='none' stroke='").w(brush).w(("' points='"));
    for (int i=0; i<geom.size(); ++i)
    {
      if (i > 0) out.w(" ");
      out.w(tx+geom.x(i)).w(",").w(ty+geom.y(i));
    }
    out.w("' />");
  }

  /**
   * Paint a polygon filled up with the current brush.
   */
  private void fillPolygon(IPolygonGeom geom)
  {
    out.w("<polygon clip-path='url(#clip").w(String.valueOf(clipCount)).w(")'");
    out.w(" stroke='none' fill='").w(brush).w(("' points='"));
    for (int i=0; i<geom.size(); ++i)
    {
      if (i > 0) out.w(" ");
      out.w(tx+geom.x(i)).w(",").w(ty+geom.y(i));
    }
    out.w("' />");
  }

  /**
   * Paint the outline of a path.
   */
  private void strokePath(IPathGeom geom)
  {
    out.w("<path clip-path='url(#clip").w(String.valueOf(clipCount)).w(")'");
    out.w(" fill='none' stroke='").w(brush).w(("'"));
    // Path segments are written with their own toString, so the offset is applied as a translate
    // transform rather than by adding it to each coordinate.
    out.w(" transform='translate(").w(tx).w(",").w(ty).w(")'");
    out.w(" d='");
    for (int i=0; i<geom.size(); ++i)
    {
      if (i > 0) out.w(" ");
      out.w(geom.segment(i).toString());
    }
    out.w("' />");
  }

  /**
   * Paint a filled path.
   */
  private void fillPath(IPathGeom geom)
  {
    out.w("<path clip-path='url(#clip").w(String.valueOf(clipCount)).w(")'");
    out.w(" stroke='none' fill='").w(brush).w(("'"));
    out.w(" transform='translate(").w(tx).w(",").w(ty).w(")'");
    out.w(" d='");
    for (int i=0; i<geom.size(); ++i)
    {
      if (i > 0) out.w(" ");
      out.w(geom.segment(i).toString());
    }
    out.w("' />");
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  public void push()
  {
    // The saved state holds translation, brush, pen, font and the clip.
    GxState s = new GxState();
    s.clip    = clip;
    s.clipTx  = clipTx;
    s.clipTy  = clipTy;
    s.tx      = tx;
    s.ty      = ty;
    s.brush   = brush;
    s.pen     = pen;
    s.font    = font;

    stack.push(s);
  }

  public void pop()
  {
    // Calling pop without a matching push makes java.util.Stack throw EmptyStackException.
    GxState s = (GxState)stack.pop();
    tx      = s.tx;
    ty      = s.ty;
    brush   = s.brush;
    pen     = s.pen;
    font    = s.font;
    // The clip in force before push is restored, emitted again with a new id under the
    // translation it was set with.
    setClip(s.clip, s.clipTx, s.clipTy);
   }

////////////////////////////////////////////////////////////////
// Dispose
////////////////////////////////////////////////////////////////

  public void dispose()
  {
    // This only closes the svg element. The PrintWriter is neither flushed nor closed here.
    out.w("</svg>");
  }

  /**
   * Writer of XML.
   */
  class Writer
  {
    /**
     * Doubles are printed with Double.toString, so 5 is written as "5.0".
     */
    public Writer w(double val)  { return w(Double.toString(val)); }
    public Writer w(Object val)  { return w(String.valueOf(val)); }
    /**
     * Failures are rethrown as BajaRuntimeException, so the drawing methods need no checked
     * exceptions.
     */
    public Writer w(String val)  { try { writer.print(val); return this; } catch (Exception e) { throw new BajaRuntimeException(e); } }
    public Writer w(char val)    { try { writer.print(val); return this; } catch (Exception e) { throw new BajaRuntimeException(e); } }
    public Writer nl()           { return w("\n"); }
  }
  
  class GxState 
  {
    public double tx, ty;        		
    public BBrush brush;
    public BPen pen;
    public BFont font;
    public IGeom clip;
    public double clipTx, clipTy;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private PrintWriter writer;
  private Writer out;
  private Stack stack = new Stack();
  private int width;
  private int height;
  private IGeom clip;
  private int clipCount = 0;
  private double clipTx = 0f, clipTy = 0f;    // translation when the clip was set
  private double tx = 0f, ty = 0f;    // translation
  private BBrush brush;
  private BPen pen;
  private BFont font;
}
