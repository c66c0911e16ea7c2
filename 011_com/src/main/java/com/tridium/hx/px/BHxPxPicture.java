/*
 * Renders a picture as an img element with a spacer placeholder. write emits the element once
 * under a scoped id, and update later either asks the client script to load the real image into it
 * or hides it. Only the first ord in the image's ord list is used, and it becomes null when the
 * current user cannot read its resolved target.
 */
package com.tridium.hx.px;

import com.tridium.web.WebUtil;

import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BPicture;

/**
 * BHxPxPicture renders a BPicture.
 * The first ord of the picture's image is resolved and, if it may be read,
 * loaded into an img element; otherwise the element is hidden.
 *
 */
public class BHxPxPicture
        extends BHxPxWidget
{
  ////////////////////////////////////////////////////////////////
  // Write
  ////////////////////////////////////////////////////////////////

  public void write(int availW, int availH, HxOp op)
          throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<img ").attr("src", "module://hx/com/tridium/hx/images/spacer.gif");
    out.attr("style", "border: 0px;");
    // update finds this element by the same scoped "img" id, so the two must stay the same.
    out.attr("id", op.scope("img"));
    out.w("/>");
  }

  ////////////////////////////////////////////////////////////////
  // Update
  ////////////////////////////////////////////////////////////////

  public void update(int availW, int availH, boolean changed, HxOp op)
          throws Exception
  {
    try
    {
      BPicture pic = (BPicture) op.get();
      HtmlWriter out = op.getHtmlWriter();

      // Starting from the null ord sends an empty ord list straight to the hidden branch.
      BOrd ord = BOrd.NULL;
      if (pic.getImage().getOrdList().size() != 0)
      {
        ord = pic.getImage().getOrdList().get(0);
        OrdTarget ot = ord.resolve();
        // Readability is checked for the resolved object, so a picture the user may not read is
        // hidden rather than loaded.
        if (!ot.getSecurityTarget().canRead(op.make(new OrdTarget(op, ot.get()))))
          ord = BOrd.NULL;
      }

      if (!ord.isNull())
      {
        String uri = HxUtil.escapeJsStringLiteral(WebUtil.toUri(op, op.getRequest(), ord));
        String scope = op.scope("img");
        String scale = pic.getScale().getTag();
        String halign = pic.getHalign().getTag();
        String valign = pic.getValign().getTag();
        // Emits, for example, px.updatePictureImage('uri','scope','scale',w,h,'halign','valign');
        // the URI was escaped above because it sits inside these single-quoted literals.
        out.w("px.updatePictureImage(");
        out.w('\'').w(uri).w("','").w(scope).w("','").w(scale).w("',");
        out.w(availW).w(',').w(availH).w(",'").w(halign).w("','").w(valign).w("');");
      }
      else
      {
        PropertiesCollection set =
                new PropertiesCollection.Styles();
        set.add("display", "none");
        set.write(op.scope("img"), op);
      }
    }
    catch (Exception e)
    {
      // Any failure, such as an ord that does not resolve, is printed here and update returns
      // normally.
      e.printStackTrace();
    }
  }

  ///////////////////////////////////////////////////////////////
  // Registration
  ///////////////////////////////////////////////////////////////

  /**
   * Singleton.
   */
  public static final BHxPxPicture INSTANCE = new BHxPxPicture();

  /**
   * Protected.
   */
  protected BHxPxPicture() { }

  public static final Type TYPE;
  public Type getType() { return TYPE; }
  static Class pictureClass;
  static { Class clazz = pictureClass; if (clazz == null) { pictureClass = clazz = loadClass("[Lcom.tridium.hx.px.BHxPxPicture;", false); } TYPE = Sys.loadType(clazz); }
  
  // resolves an array class name, optionally to its component type
  static Class loadClass(String name, boolean keepArray)
  {
    try
    {
      Class clazz = Class.forName(name);
      // The name is an array descriptor like "[Lcom.tridium.hx.px.BHxPxPicture;", so its component
      // type is the element class.
      if (!keepArray) clazz = clazz.getComponentType();
      return clazz;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
}
