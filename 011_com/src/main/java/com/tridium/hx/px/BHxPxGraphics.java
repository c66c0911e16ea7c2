/*
 * Renders a widget into an HTML canvas. write emits an empty canvas element with the scoped id
 * "canvas", and adds the excanvas script for user agents that HxUtil reports as lacking canvas
 * support. update then emits script that sizes that canvas, lays out the widget taken from the op,
 * and paints it through an HxGraphics bound to the same id. Both methods must agree on
 * op.scope("canvas").
 */
package com.tridium.hx.px;

import com.tridium.hx.gx.HxGraphics;

import javax.baja.gx.BTransform;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BHxPxGraphics
  extends BHxPxWidget
{
  public Type getType() { return TYPE; }

  public void write(int width, int height, HxOp op)
    throws Exception
  {
    // Negative sizes are clamped to 0, so a width of -5 is written as width 0.
    op.getHtmlWriter()
      .w("<canvas style='vertical-align: top;' ")
      .attr("width", Math.max(0, width))
      .w(" ")
      .attr("height", Math.max(0, height))
      .w(" ")
      .attr("id", op.scope("canvas"))
      .w("></canvas>");
    if (HxUtil.isUserAgentWithoutCanvas(op))
    {
      op.addJavaScript("module://hx/com/tridium/hx/gx/excanvas.js");
    }
  }

  public void update(int width, int height, boolean forWidthHeight, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    HxGraphics graphics = null;
    // op.get() must be a BWidget, or this cast throws ClassCastException.
    BWidget widget = (BWidget)op.get();
    PropertiesCollection properties = new PropertiesCollection.Properties();

    properties.add("height", String.valueOf(Math.max(0, height)));
    properties.add("width", String.valueOf(Math.max(0, width)));
    properties.write(op.scope("canvas"), op);

    // With tracing on, all emitted script is wrapped in a JavaScript try/catch, closed after
    // painting, that alerts the error prefixed with this widget's path.
    if (log.isTraceOn()) out.w("try {\n");

    if (HxUtil.isUserAgentWithoutCanvas(op))
      out.w("G_vmlCanvasManager.initElement(document.getElementById('" + op.scope("canvas") + "'));");

    graphics = HxGraphics.make(op, op.scope("canvas"), Math.max(0, width), Math.max(0, height));

    if (HxUtil.isUserAgentWithoutCanvas(op) && (width > 0) && (height > 0))
    {
      out.w("g.element_.style.width='").w(Math.max(0, width)).w("px';");
      out.w("g.element_.style.height='").w(Math.max(0, height)).w("px';");
    }

    // Preferred size and layout are computed before painting, so the child widgets have their
    // bounds when paint walks them.
    widget.computePreferredSize();
    widget.doLayout(widget.getChildWidgets());

    // push and pop bracket the clear, the transform and the paint, so the transform only covers
    // this paint; dispose runs last.
    graphics.push();
    graphics.clear(width, height);
    graphics.transform(getTransformations(op));
    widget.paint(graphics);
    graphics.pop();
    graphics.dispose();

    if (log.isTraceOn())
    {
      out.w("\n} catch(err) {\n");
      out.w("err.description='" + op.getPath() + " '+err.description+'. In BHxPxGraphics.';\n");
      out.w("alert(err.description);\n");
      out.w("}\n");
    }
  }

  /**
   * Recursively outlines each widget's bounds and draws its type name, translating into each
   * child's coordinates. Children that are null, hidden, or have both width and height 0 are
   * skipped.
   */
  private final void dump(BWidget widget, HxGraphics graphics)
  {
    widget.layout();

    graphics.push();
    graphics.translate(widget.getX(), widget.getY());
    graphics.clip(0.0, 0.0, widget.getWidth(), widget.getHeight());
    graphics.strokeRect(-1.0, -1.0, widget.getWidth() - 2, widget.getHeight() - 2);
    graphics.drawString(widget.getTypeDisplayName(null), 0, 0);

    BWidget[] children = widget.getChildWidgets();
    for (int i = 0; i < children.length; i++)
    {
      if (!children[i].isNull() &&
          children[i].isVisible() &&
          ((children[i].getHeight() != 0) || (children[i].getWidth() != 0)))
      {
        dump(children[i], graphics);
      }
    }

    graphics.pop();
  }

  /**
   * Returns no transform; update passes this result straight to graphics.transform.
   */
  public BTransform getTransformations(HxOp op)
  {
    return null;
  }

//////////////////////////////////////////////////////////////////////////
// Class
//////////////////////////////////////////////////////////////////////////

  static Class loadClass(String className, boolean hasDimensions)
  {
    try
    {
      // The descriptor names the array class; with hasDimensions false its component type, the
      // element class itself, is returned. A missing class is rethrown as NoClassDefFoundError
      // with the same message.
      Class clazz = Class.forName(className);
      if (!hasDimensions) return clazz.getComponentType();
      else return clazz;
    }
    catch(ClassNotFoundException err)
    {
      String errClassName = err.getMessage();
      throw new NoClassDefFoundError(errClassName);
    }
  }

  public static final BHxPxGraphics INSTANCE = new BHxPxGraphics();
  public static final Type TYPE = Sys.loadType(loadClass("[Lcom.tridium.hx.px.BHxPxGraphics;", false));

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected BHxPxGraphics() {}
}
