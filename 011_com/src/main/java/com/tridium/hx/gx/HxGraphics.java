/*
 * Implements the Graphics drawing interface by writing JavaScript that paints an HTML canvas,
 * instead of drawing pixels itself. The constructor opens a script block, binds the canvas's 2D
 * context to a local g and writes default brush, font, pen and clip; every later call appends
 * statements to the op's HtmlWriter, and dispose closes the block, so all drawing must happen
 * between construction and dispose. Alongside the script, the object keeps its own copy of the
 * translation, brush, pen, font and clip, because gradient placement, text and images need
 * coordinates relative to the whole canvas. push and pop save and restore both the canvas context
 * and that copy together. stroke and fill route each geometry to a helper that builds a canvas
 * path and then write a single stroke or fill.
 */
package com.tridium.hx.gx;

import com.tridium.web.WebUtil;

import java.util.Stack;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.BRectGeom;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.gx.IEllipseGeom;
import javax.baja.gx.IGeom;
import javax.baja.gx.ILineGeom;
import javax.baja.gx.IPathGeom;
import javax.baja.gx.IPolygonGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BajaRuntimeException;

/**
 * Graphics implementation that writes JavaScript canvas calls
 * to the op's HtmlWriter.
 */
public class HxGraphics implements Graphics
{

  /**
   * Construction already writes the opening block and defaults to the page, so each instance must
   * be ended with dispose to close that block.
   */
  public static HxGraphics make(HxOp op,
                                String id,
                                int w, int h)
    throws Exception
  {
    return new HxGraphics(op, id, w, h);
  }

///////////////////////////////////////////////////////////////
// Canvas APIs
///////////////////////////////////////////////////////////////

  /**
   * Set anti-aliasing on graphics.
   */
  public void useAntiAliasing(boolean anti) { }

  /**
   * Get the brush.
   */
  public BBrush getBrush() { return brush; }

  /**
   * Set the brush.
   */
  public void setBrush(BBrush b)
  {
    // Stored before any script is written; getBrush and drawString read this field.
    brush = b;

    BBrush.Paint p = b.getPaint();
    if (p instanceof BBrush.LinearGradient)
    {
      BBrush.LinearGradient g = (BBrush.LinearGradient)p;
      BBrush.Stop[] stops = g.getStops();
      // The angle in degrees is turned so that 90 points along the y axis, then converted to
      // radians; d is the canvas diagonal, so the gradient line spans the canvas at any angle. For
      // example, on a 300x400 canvas with no translation, angle 90 gives a=0, d=500, p0=(150,450)
      // and p1=(150,-50).
      double a = ( g.getAngle() - 90.0) / 180.0 * Math.PI;
      // Java's % keeps the sign, so a negative angle stays negative, within one full turn.
      a = a % (2*Math.PI);
      double d = Math.sqrt(Math.pow(height, 2) + Math.pow(width, 2));

      // Subtracting tx and ty expresses the canvas-wide end points in the currently translated
      // coordinates.
      Point p0 = new Point(-tx + (width+Math.sin(a)*d)/2, -ty + (height+Math.cos(a)*d)/2);
      Point p1 = new Point(-tx + (width+Math.sin(a)*-d)/2, -ty + (height+Math.cos(a)*-d)/2);

      StringBuffer s = new StringBuffer();
      // End points are truncated to ints, and each stop is written as an [offset,'color'] pair
      // inside one array literal.
      s.append("hx.setLinearGradient(g,").append((int)p0.x).append(",").append((int)p0.y).append(",").append((int)p1.x).append(",").append((int)p1.y).append(",[");
      for (int i=0; i<stops.length; ++i)
      {
        if (i > 0) s.append(",");
        s.append("[");
        s.append(stops[i].getOffset());
        s.append(",");
        s.append("'").append(stops[i].getColor().toHtmlString()).append("'");
        s.append("]");
      }
      s.append("]);\n");

      out.w(s.toString());
    }
    else if (p instanceof BBrush.RadialGradient)
    {
      BBrush.RadialGradient g = (BBrush.RadialGradient)p;
      BBrush.Stop[] stops = g.getStops();
      // A radial gradient is written as a solid colour taken from its first stop; an empty stop
      // array throws ArrayIndexOutOfBoundsException here.
      BColor c = stops[0].getColor();

      // Alpha 0..255 is scaled to the canvas 0..1 range, e.g. 128 becomes about 0.502.
      out.w(new StringBuffer()
        .append("hx.setColor(g,").append(c.getRed()).append(',').append(c.getGreen()).append(',').append(c.getBlue()).append(',').append(c.getAlpha()/255.0)
        .append(");\n")
        .toString());
    }
    else if (p instanceof BBrush.Image)
    {
      // The first ord of the image is turned into a URI for this request and escaped to sit inside
      // a single-quoted script string; get(0) requires the list to hold at least one ord.
      String imgUri = HxUtil.escapeJsStringLiteral(
        WebUtil.toUri(op, op.getRequest(),
            ((BBrush.Image)p).getImage().getOrdList().get(0)));

      out.w("var imgBrush = new Image();\n");
      out.w("var imgBrushLoaded = false;\n");
      out.w("imgBrush.onLoad = new function() { imgBrushLoaded = true; };\n");
      out.w(new StringBuffer().append("imgBrush.src='").append(imgUri).append("';\n").toString());
      // imgBrushLoaded is already true here, since "new function" runs at once, so this does not
      // wait: a page script cannot wait for a load, as onload never runs while the loop spins.
      out.w("while(!imgBrushLoaded);\n");
      // The image becomes the fill style; while it is not loaded yet, createPattern gives null,
      // which the canvas ignores, and the previous fill style stays.
      out.w("g.fillStyle = g.createPattern(imgBrush,'repeat');\n");
    }
    else
    {
      // Any paint not matched above that is not Solid falls back to black.
      BColor color = (p instanceof BBrush.Solid) ? ((BBrush.Solid)p).getColor() : BColor.black;

      out.w(new StringBuffer()
        .append("hx.setColor(g,").append(color.getRed()).append(',').append(color.getGreen()).append(',').append(color.getBlue()).append(',').append(color.getAlpha()/255.0)
        .append(");\n")
        .toString());
    }
  }

  /**
   * Convenience for setBrush(c.toBrush()).
   */
  public void setBrush(BColor c)
  {
    setBrush(c.toBrush());
  }

  /**
   * Get the pen.
   */
  public BPen getPen() { return pen; }

  /**
   * Set the pen.
   */
  public void setPen(BPen p)
  {
    pen = p;
    // getPen() already returns p here, so the width written is the new pen's.
    out.w(new StringBuffer().append("g.lineWidth = ").append(getPen().getWidth()).append(";\n").toString());

    // Dash lengths are multiples of the line width, e.g. dash [3,1] with width 2 is written as
    // [6,2]. An empty dash writes nothing, so the canvas keeps whatever line dash it had.
    if (p.getDash().length > 0)
    {
      out.w("g.setLineDash([");
      for (int i=0; i<p.getDash().length; ++i)
      {
        if (i > 0) out.w(",");
        out.w(p.getDash()[i] * getPen().getWidth());
      }
      out.w("]);\n");
    }
  }

  /**
   * Get the font.
   */
  public BFont getFont() { return font; }

  /**
   * Set the font.
   */
  public void setFont(BFont f)
  {
    font = f;
    // The assignment is wrapped in a test so it only runs where the context exposes a font
    // property.
    out.w("if(g.font){\n");
    out.w("g.font = '");
    if (f.isBold()) { out.w("bold "); }
    // Canvas font strings have no underline keyword, so underline is not written.
    if (f.isItalic()) { out.w("italic "); }
    out.w((int)f.getSize());
    out.w("px ");
    // The name "monospaced" becomes Courier New; any other name is written through safe rather
    // than w.
    if (f.getName().equals("monospaced"))
      out.w("Courier New");
    else
      out.safe(f.getName());
    out.w("';\n");
    out.w("}\n");
  }

  /**
   * Translate/Scale/Rotate the canvas coordinates according to BTransform.
   */
  public void transform(BTransform t)
  {
    if (t == null) return;
    BTransform.Transform[] trans = t.getTransforms();
    for (int i=0; i<trans.length; ++i)
    {
      // Only cases 1 to 3 are handled; a transform with any other case writes nothing.
      switch(trans[i].getTransformCase())
      {
        case 1: // translate
          BTransform.Translate tr = (BTransform.Translate)trans[i];
          translate(tr.getX(), tr.getY());
          break;
        case 2: // scale
          BTransform.Scale s = (BTransform.Scale)trans[i];
          // A scale with either factor NaN is skipped entirely.
          if (Double.isNaN(s.getY()) || Double.isNaN(s.getX())) break;
          out.w(new StringBuffer().append("g.scale(").append(s.getX()).append(',').append(s.getY()).append(");\n").toString());
          break;
        case 3: // rotate
          BTransform.Rotate r = (BTransform.Rotate)trans[i];
          // Degrees to radians, e.g. 90 becomes about 1.5708.
          double angle = r.getAngle()/180.0 * Math.PI;
          out.w(new StringBuffer().append("g.rotate(").append(angle).append(");\n").toString());
          break;
      }
    }
  }

  /**
   * Translate origin, transforms existing
   * transform and clip.
   */
  public void translate(double dx, double dy)
  {
    // tx and ty hold the sum of all translations since construction or the last pop.
    tx += dx;
    ty += dy;
    // The script receives the offsets truncated toward zero, e.g. 2.7 becomes 2, while tx and ty
    // keep the full values.
    out.w(new StringBuffer().append("g.translate(").append((int)dx).append(',').append((int)dy).append(");\n").toString());
    if (clip != null)
    {
      IRectGeom b = clip.bounds();
      // The clip is moved into the new coordinates by shifting its bounds, e.g. clip (0,0,100,50)
      // after translate(10,5) becomes (-10,-5,100,50); only the bounding rectangle is kept.
      clip = BRectGeom.make(b.x() - dx, b.y() - dy, b.width(), b.height());
    }
  }

  /**
   * Get the current clipping region or null.
   */
  public IGeom getClip()
  {
    return clip;
  }

  /**
   * Get the bounds of the current clipping region.
   */
  public IRectGeom getClipBounds()
  {
    // The constructor sets a clip, so getClip is not null right after construction.
    return getClip().bounds();
  }

  /**
   * Intersect a clipping region.
   */
  public void clip(IGeom clip)
  {
    // The first call, from the constructor, takes the geometry as it is; later calls intersect
    // with the current clip.
    if (this.clip != null)
      this.clip = clip.intersection(this.clip);
    else
      this.clip = clip;

    IRectGeom b = this.clip.bounds();
    // Only the bounding box of the combined clip, truncated to ints, reaches hx.clipRect.
    out.w(new StringBuffer().append("hx.clipRect(g,").append((int)b.x()).append(',').append((int)b.y()).append(',').append((int)b.width()).append(',').append((int)b.height()).append(");\n").toString());

  }

  /**
   * Intersect a clipping region.
   */
  public void clip(double x, double y, double w, double h)
  {
    clip(new RectGeom(x, y, w, h));
  }

  /**
   * Stroke the specified shape using the current pen,
   * transform, and clipping region.
   */
  public void stroke(IGeom g)
  {
    // Lines and rectangles are drawn directly and return. The other cases only build the path.
    // The single stroke call after the switch draws it, and it also runs for an unknown geom case.
    switch(g.getGeomCase())
    {
      case 1: // line
        ILineGeom l = (ILineGeom)g;
        strokeLine(l.x1(), l.y1(), l.x2(), l.y2()); return;
      case 2: // rectangle
        IRectGeom image = (IRectGeom)g;
        strokeRect(image.x(), image.y(), image.width(), image.height()); return;
      case 4: // polygon
        drawPolygon((IPolygonGeom)g); break;
      case 3: // ellipse
        drawEllipse((IEllipseGeom)g); break;
      case 5: // path
        drawPath((IPathGeom)g); break;
      default:
        break;
    }
    out.w("g.stroke();\n");
  }

  /**
   * Fill the specified shape using the current brush,
   * transform, and clipping region.
   */
  public void fill(IGeom g)
  {
    // There is no line case, so a line falls to default and g.fill() fills whatever path the
    // canvas currently holds.
    switch(g.getGeomCase())
    {
      case 2: // rectangle
        IRectGeom image = (IRectGeom)g;
        // fillRect paints immediately, so no trailing g.fill() is written for it.
        fillRect(image.x(), image.y(), image.width(), image.height()); return;
      case 4: // polygon
        drawPolygon((IPolygonGeom)g); break;
      case 3: // ellipse
        drawEllipse((IEllipseGeom)g); break;
      case 5: // path
        drawPath((IPathGeom)g); break;
      default:
        break;
    }
    out.w("g.fill();\n");
  }

  /**
   * Stroke a line.
   */
  public void strokeLine(double x1, double y1, double x2, double y2)
  {
    // Drawn by the page's hx.strokeLine helper rather than by canvas path calls; coordinates are
    // truncated to ints.
    out.w(new StringBuffer().append("hx.strokeLine(g,").append((int)x1).append(',').append((int)y1).append(',').append((int)x2).append(',').append((int)y2).append(");\n").toString());
  }

  /**
   * Stroke a rectangle.
   */
  public void strokeRect(double x, double y, double w, double h)
  {
    out.w(new StringBuffer().append("g.strokeRect(").append((int)x).append(',').append((int)y).append(',').append((int)w).append(',').append((int)h).append(");\n").toString());
  }

  /**
   * Fill a rectangle.
   */
  public void fillRect(double x, double y, double w, double h)
  {
    out.w(new StringBuffer().append("g.fillRect(").append((int)x).append(',').append((int)y).append(',').append((int)w).append(',').append((int)h).append(");\n").toString());
  }

  /**
   * Draw text at specified location.
   */
  public void drawString(String s, double x, double y)
  {
    // A null brush draws no text at all.
    if (brush.isNull())
      return;

    try
    {
      // Absolute canvas position lifted by the font ascent. For example tx=10, ty=20, x=5, y=30,
      // ascent 12 gives textX=15 and textY=38; fillText then draws at (5,20) in translated
      // coordinates, while the fallback gets (15,38).
      double textX = tx + x;
      double textY =  ty + y - font.getAscent();

      // Feature test: canvas text drawing is used where available, otherwise hx.drawString is
      // called with the canvas id.
      out.w("if(g.fillText){\n");
      out.w(new StringBuffer().append("g.fillText(\"").append(HxUtil.escapeJsStringLiteral(s)).append("\",").append((int)(textX-tx)).append(',').append((int)(textY-ty+2)).append(");\n").toString());
      out.w("} else {\n");
      // The fallback is given colour and font as strings, with the brush resolved by makeColor and
      // black as its default.
      out.w("hx.drawString('").w(id).w(new StringBuffer()
        .append("',\"").append(HxUtil.escapeJsStringLiteral(s)).append("\",'").append(HxUtil.makeColor(brush, BColor.black).toHtmlString()).append("','")
        .append(HxUtil.makeFont(font)).append("',").append((int)textX).append(',').append((int)textY).append(");\n")
        .toString());
      out.w("}\n");
    }
    catch(Exception e)
    {
      // Any exception is rethrown unchecked as BajaRuntimeException.
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Draw a range of a character array.
   */
  public void drawString(char[] chars, int offset, int len, double x, double y)
  {
    // Builds a String from chars[offset..offset+len) and draws it like any other string.
    drawString(new String(chars, offset, len), x, y);
  }

  /**
   * Draw a BImage at specified location.
   */
  public void drawImage(BImage img, double x, double y)
  {
    // An image without ords draws nothing.
    if (img.getOrdList().size() > 0)
    {
      out.w("if(g.drawImage) {\n");
      String imgUri = HxUtil.escapeJsStringLiteral(
        WebUtil.toUri(op, op.getRequest(),
            img.getOrdList().get(0)));
      // The wrapping function binds the current g, so the load handler, which runs later, draws on
      // this canvas's context.
      out.w("(function(g) {\n");
      out.w("var img = new Image();\n");
      // The image is drawn once it has loaded, at canvas coordinates that include tx and ty.
      out.w(new StringBuffer()
        .append("img.onload = function() { g.save(); g.setTransform(1,0,0,1,0,0); g.drawImage(img, ").append((int)(tx+x)).append(',').append((int)(ty+y)).append("); g.restore(); };\n")
        .toString());
      // The source is set after the handler is attached, so a load that completes immediately
      // still triggers the draw.
      out.w(new StringBuffer()
        .append("img.src='").append(imgUri).append("';\n")
        .toString());
      out.w("})(g);\n");
      out.w("}\n");
    }
  }

///////////////////////////////////////////////////////////////
// Drawing
///////////////////////////////////////////////////////////////

  private final void drawEllipse(IEllipseGeom ellipse)
  {
    // A unit circle is scaled by the half width and half height about the centre. For example,
    // 40x20 gives radii 20 and 10, centred at (x+20, y+10).
    double rx = ellipse.width() / 2;
    double ry = ellipse.height() / 2;
    // Starts a fresh path so earlier path commands are not stroked or filled again.
    out.w("g.beginPath();\n");
    // save and restore limit the scale to building the arc; the path keeps its elliptical shape,
    // while the later stroke uses the unscaled line width.
    out.w(new StringBuffer()
      .append("g.save();\n")
      .append("g.translate(").append(ellipse.x() + rx).append(',').append(ellipse.y() + ry).append(");\n")
      .append("g.scale(").append(rx).append(',').append(ry).append(");\n")
      .append("g.arc(0,0,1,0, Math.PI*2, false);\n")
      .append("g.restore();\n")
      .toString());
  }

  /**
   * Vertices are truncated to ints; the first is a moveTo, the rest are lineTo, and closePath
   * joins the last to the first. With no points only beginPath and closePath are written.
   */
  private final void drawPolygon(IPolygonGeom polygon)
  {
    out.w("g.beginPath();\n");
    for (int p=0; p<polygon.size(); ++p)
    {
      int x = (int)polygon.x(p);
      int y = (int)polygon.y(p);
      if (p==0)
      {
        out.w(new StringBuffer().append("g.moveTo(").append(x).append(',').append(y).append(");\n").toString());
      }
      else
      {
        out.w(new StringBuffer().append("g.lineTo(").append(x).append(',').append(y).append(");\n").toString());
      }
    }
    out.w("g.closePath();\n");
  }

  /**
   * Each segment is tested against every type with separate ifs; a segment of an unlisted type
   * writes nothing. CurveTo becomes a cubic bezier with (x1,y1) and (x2,y2) as controls;
   * SmoothCurveTo becomes a quadratic with (x2,y2) as control, and SmoothQuadTo uses its end point
   * as its own control.
   */
  private final void drawPath(IPathGeom path)
  {
    out.w("g.beginPath();\n");
    for (int i=0; i<path.size(); ++i)
    {
      IPathGeom.Segment seg = path.segment(i);
      if (seg instanceof IPathGeom.ClosePath)
      {
        out.w("g.closePath();\n");
      }
      if (seg instanceof IPathGeom.MoveTo)
      {
        int x = (int)((IPathGeom.MoveTo)seg).getX();
        int y = (int)((IPathGeom.MoveTo)seg).getY();
        out.w(new StringBuffer().append("g.moveTo(").append(x).append(',').append(y).append(");\n").toString());
      }
      if (seg instanceof IPathGeom.LineTo)
      {
        int x = (int)((IPathGeom.LineTo)seg).getX();
        int y = (int)((IPathGeom.LineTo)seg).getY();
        out.w(new StringBuffer().append("g.lineTo(").append(x).append(',').append(y).append(");\n").toString());
      }
      if (seg instanceof IPathGeom.CurveTo)
      {
        int x = (int)((IPathGeom.CurveTo)seg).getX();
        int y = (int)((IPathGeom.CurveTo)seg).getY();
        int x1 = (int)((IPathGeom.CurveTo)seg).getX1();
        int y1 = (int)((IPathGeom.CurveTo)seg).getY1();
        int x2 = (int)((IPathGeom.CurveTo)seg).getX2();
        int y2 = (int)((IPathGeom.CurveTo)seg).getY2();
        out.w(new StringBuffer().append("g.bezierCurveTo(").append(x1).append(',').append(y1).append(',').append(x2).append(',').append(y2).append(',').append(x).append(',').append(y).append(");\n").toString());
      }
      if (seg instanceof IPathGeom.SmoothCurveTo)
      {
        int x = (int)((IPathGeom.SmoothCurveTo)seg).getX();
        int y = (int)((IPathGeom.SmoothCurveTo)seg).getY();
        int x2 = (int)((IPathGeom.SmoothCurveTo)seg).getX2();
        int y2 = (int)((IPathGeom.SmoothCurveTo)seg).getY2();
        out.w(new StringBuffer().append("g.quadraticCurveTo(").append(x2).append(',').append(y2).append(',').append(x).append(',').append(y).append(");\n").toString());
      }
      if (seg instanceof IPathGeom.QuadTo)
      {
        int x = (int)((IPathGeom.QuadTo)seg).getX();
        int y = (int)((IPathGeom.QuadTo)seg).getY();
        int x1 = (int)((IPathGeom.QuadTo)seg).getX1();
        int y1 = (int)((IPathGeom.QuadTo)seg).getY1();
        out.w(new StringBuffer().append("g.quadraticCurveTo(").append(x1).append(',').append(y1).append(',').append(x).append(',').append(y).append(");\n").toString());
      }
      if (seg instanceof IPathGeom.SmoothQuadTo)
      {
        int x = (int)((IPathGeom.SmoothQuadTo)seg).getX();
        int y = (int)((IPathGeom.SmoothQuadTo)seg).getY();
        out.w(new StringBuffer().append("g.quadraticCurveTo(").append(x).append(',').append(y).append(',').append(x).append(',').append(y).append(");\n").toString());
      }
      if (seg instanceof IPathGeom.ArcTo)
      {
        // Arcs are approximated by a straight line to the end point.
        int x = (int)((IPathGeom.ArcTo)seg).getX();
        int y = (int)((IPathGeom.ArcTo)seg).getY();
        out.w(new StringBuffer().append("g.lineTo(").append(x).append(',').append(y).append(");\n").toString());
      }
    }
  }

///////////////////////////////////////////////////////////////
// Lifecycle
///////////////////////////////////////////////////////////////

  /**
   * Clear the graphics with specified size.
   */
  public void clear(int w, int h)
  {
    // Width, height and canvas id are passed to hx.clearCanvas as quoted strings.
    out.w("hx.clearCanvas(g,'").w(w).w("','").w(h).w("','").w(id).w("');\n");
  }

  /**
   * Clear the graphics.  Same as clear(width, height).
   */
  public void clear()
  {
    // Uses the size given at construction, not the current clip.
    clear(width, height);
  }

  /**
   * Push current state onto the graphics stack.
   */
  public void push()
  {
    // Canvas save and the copy of this object's state are pushed together, so each push must be
    // matched by a pop.
    out.w("g.save();\n");
    GxState p = new GxState();
    p.tx       = tx;
    p.ty       = ty;
    p.brush    = brush;
    p.pen      = pen;
    p.font     = font;
    p.clip     = clip;
    stack.push(p);
  }

  /**
   * Pop state off of the graphics stack.
   */
  public void pop()
  {
    out.w("g.restore();\n");
    // The raw Stack needs a cast; popping an empty stack throws EmptyStackException.
    GxState p = (GxState)stack.pop();
    tx       = p.tx;
    ty       = p.ty;
    brush    = p.brush;
    pen      = p.pen;
    font     = p.font;
    clip     = p.clip;
  }

  /**
   * Dispose the canvas after it is painted.
   */
  public void dispose()
  {
    // Closes the block opened by the constructor, so no drawing call may follow it.
    out.w("}\n");
  }

///////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////

  private final void initFields()
  {
    stack   = new Stack();
    tx      = 0.0;
    ty      = 0.0;
  }

  private HxGraphics(HxOp op, String id, int w, int h)
    throws Exception
  {
    initFields();
    this.op = op;
    this.out = op.getHtmlWriter();
    this.id = id;
    this.width = w;
    this.height = h;
    // The opening brace scopes this canvas's script, and g is the context every later statement
    // uses.
    out.w("{\n");
    out.w("var g = document.getElementById('").w(id).w("').getContext('2d');\n");
    out.w("g.textAlign='left';");
    out.w("g.textBaseline='top';");
    // Defaults go through the setters so the script and the fields agree; width, height and out
    // must be assigned first because setBrush reads them, and clip(0,0,w,h) gives the clip its
    // first value.
    setBrush(BBrush.DEFAULT);
    setFont(BFont.DEFAULT);
    setPen(BPen.DEFAULT);
    clip(0, 0, w, h);
  }

  /**
   * Snapshot of the state fields taken by push and restored by pop.
   */
  class GxState
  {
    public double tx;
    public double ty;
    public BBrush brush;
    public BPen pen;
    public BFont font;
    public IGeom clip;
  }

  private HxOp op;
  private HtmlWriter out;
  /**
   * Holds GxState snapshots, last pushed on top.
   */
  private Stack stack;
  private String id;
  private int width, height;
  /**
   * Accumulated translation in pixels, used to place gradients, text and images relative to the
   * whole canvas.
   */
  private double tx, ty;
  private BBrush brush;
  private BPen pen;
  private BFont font;
  /**
   * Current clip in the translated coordinates.
   */
  private IGeom clip;



}
