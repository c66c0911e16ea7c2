/*
 * Renders a hyperlink label by reusing the label's table markup and update script, then adding an
 * href to the label's text anchor and image anchor when the label has an ord, so that both the
 * text and the image link.
 */
package com.tridium.hx.px;

import com.tridium.web.WebUtil;

import javax.baja.hx.HxOp;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.MouseEventCommand;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BHyperlinkLabel;

public class BHxPxHyperlinkLabel
  extends BHxPxLabel
{
  public Type getType() { return TYPE; }

  public MouseEventCommand getMouseEventHandler() { return null; }

  public void update(int width, int height, boolean forWidthHeight, HxOp op)
    throws Exception
  {
    // The parent update runs first, and the anchors with ids aText and aImage come from the
    // parent's write.
    super.update(width, height, forWidthHeight, op);

    BHyperlinkLabel label = (BHyperlinkLabel)op.get();
    PropertiesCollection properties = new PropertiesCollection.Properties();
    // A null ord leaves both anchors without an href.
    if (!label.getOrd().isNull())
    {
      // The same URI, built from the ord and the current request, goes to both anchors.
      properties.add("href", WebUtil.toUri(op, op.getRequest(), label.getOrd()));
      properties.write(op.scope("aText"), op);
      properties.write(op.scope("aImage"), op);
    }
  }

  static Class loadClass(String className, boolean hasDimensions)
  {
    try
    {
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

  public static final BHxPxHyperlinkLabel INSTANCE = new BHxPxHyperlinkLabel();
  public static final Type TYPE = Sys.loadType(loadClass("[Lcom.tridium.hx.px.BHxPxHyperlinkLabel;", false));

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected BHxPxHyperlinkLabel() { }
}
