/*
 * Renders a label as a 3x3 HTML table. write emits fixed markup with the text span in the centre
 * cell and the image inside an anchor in the top-middle cell. update emits script that sets the
 * text, image, fonts, background, alignment and blinking by writing property and style collections
 * to those scoped ids. When there is an image, script moves its anchor into the cell named after
 * the text-to-icon alignment; for center alignment the image becomes the table background instead.
 * The ids from write and the ids targeted by update must stay in step.
 */
package com.tridium.hx.px;

import com.tridium.web.WebUtil;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BAlign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;

public class BHxPxLabel
  extends BHxPxWidget
{
  public Type getType() { return TYPE; }

  public void write(int width, int height, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    // The top-middle cell has id bottom and the bottom-middle cell has id top, and the middle row
    // runs right, center, left. update moves the image anchor into the cell whose id matches the
    // alignment name.
    out.w("<table cellspacing='0' cellpadding='0' border='0' ").attr("id", op.scope("table")).w(">");
    out.w("<tr>").w("<td>").w("</td>").w("<td ").attr("id", op.scope("bottom")).w(">");
    out.w("<a ").attr("id", op.scope("aImage")).w(">");
    // The img starts out as a spacer gif, and update sets its src only when a readable image
    // exists.
    out.w("<img ").attr("src", "module://hx/com/tridium/hx/images/spacer.gif").w(" style='border: 0px;' ").attr("id", op.scope("img")).w("/>");
    out.w("</a>");
    out.w("</td>").w("<td>").w("</td>").w("</tr>");
    out.w("<tr>").w("<td ").attr("id", op.scope("right")).w(">").w("</td>").w("<td ").attr("id", op.scope("center")).w(">");
    out.w("<a ").attr("id", op.scope("aText")).w(">");
    out.w("<span ").attr("id", op.scope("text")).w(">");
    out.w("</span>");
    out.w("</a>");
    out.w("</td>").w("<td ").attr("id", op.scope("left")).w(">").w("</td>").w("</tr>");
    out.w("<tr>").w("<td>").w("</td>").w("<td ").attr("id", op.scope("top")).w(">").w("</td>").w("<td>").w("</td>").w("</tr>");
    out.w("</table>");
  }

  public void update(int width, int height, boolean forWidthHeight, HxOp op)
    throws Exception
  {
    BLabel label = (BLabel)op.get();
    HtmlWriter out = op.getHtmlWriter();
    PropertiesCollection styles = new PropertiesCollection.Styles();
    PropertiesCollection events = new PropertiesCollection.Events();
    PropertiesCollection fontStyles = new PropertiesCollection.Styles();
    PropertiesCollection labelPosition = new PropertiesCollection.Properties();
    PropertiesCollection text = new PropertiesCollection.Properties();
    PropertiesCollection imgStyles = new PropertiesCollection.Styles();
    PropertiesCollection imgProps = new PropertiesCollection.Properties();
    PropertiesCollection tableProps = new PropertiesCollection.Properties();
    PropertiesCollection tableStyles = new PropertiesCollection.Styles();
    PropertiesCollection alignProperties = new PropertiesCollection.Properties();
    PropertiesCollection alignStyles = new PropertiesCollection.Styles();
    PropertiesCollection centerAlignment = new PropertiesCollection.Styles();

    BAlign position = label.getTextToIconAlign();

    // The label text is HTML-escaped before it is set as innerHTML; for example, "a<b" becomes
    // "a&lt;b".
    text.add("innerHTML", escapeHtml(label.getText()));
    BOrd imgOrd = BOrd.NULL;
    // Only the first ord in the image's ord list is used; an empty list leaves imgOrd as
    // BOrd.NULL.
    if (label.getImage().getOrdList().size() != 0)
    {
      imgOrd = label.getImage().getOrdList().get(0);
      // Verify read
      OrdTarget target = imgOrd.resolve();
      // The resolved object is wrapped in an OrdTarget made for this op and checked for read
      // permission. An unreadable image is then treated as no image.
      OrdTarget cx = op.make(new OrdTarget(op, target.get()));
      if (!target.getSecurityTarget().canRead(cx))
        imgOrd = BOrd.NULL;
    }

    // Without an image, the img is hidden, and its margin and the table background image are set
    // to empty values.
    if (imgOrd.isNull())
    {
      imgStyles.add("display", "none");
      imgStyles.add("margin" + position.toString(), "");
      tableStyles.add("backgroundImage", "");
    }
    else
    {
      imgProps.add("src", WebUtil.toUri(op, op.getRequest(), imgOrd));
      imgStyles.add("display", "block");
      // The gap goes into the style "margin" plus the alignment name, for example a gap of 4 as
      // 4px. It is set only when there is text to separate from the image.
      if (label.getText().length() > 0)
        imgStyles.add("margin" + position.toString(), ((int)label.getTextIconGap()) + "px");
      else
        imgStyles.add("margin" + position.toString(), "");

      alignProperties.add("align", label.getHalign().toString());

      if (labelPosition.get("labelPosition") == position.toString()) {} // Do-nothing
      else
      {
        // For left, right, top and bottom, the emitted px.move call places the image anchor into
        // the cell with that id.
        labelPosition.add("labelPosition", position.toString());
        // position the img appropriately
        if (position.equals(BAlign.left))
          out.w("px.move('").w(op.scope("aImage")).w("','").w(op.scope("left")).w("');\n");
        else if (position.equals(BAlign.right))
          out.w("px.move('").w(op.scope("aImage")).w("','").w(op.scope("right")).w("');\n");
        else if (position.equals(BAlign.top))
          out.w("px.move('").w(op.scope("aImage")).w("','").w(op.scope("top")).w("');\n");
        else if (position.equals(BAlign.bottom))
          out.w("px.move('").w(op.scope("aImage")).w("','").w(op.scope("bottom")).w("');\n");
        else if (position.equals(BAlign.center))
        {
          // center the text on top of the image (align and valign are used in this case)
          imgStyles.add("display", "none");
          // For center, the img is hidden and its URI, escaped as a JavaScript string literal,
          // becomes the non-repeating table background. The vertical alignment positions it, and a
          // valign other than top, bottom or center sets no position.
          tableStyles.setSnoopEnabled(false);
          tableStyles.addUnsafe("backgroundImage", "url(" + HxUtil.escapeJsStringLiteral(WebUtil.toUri(op, op.getRequest(), imgOrd)) + ")");
          tableStyles.add("backgroundRepeat", "no-repeat"); // do not repeat background image
          if (label.getValign() == BValign.top)
            tableStyles.add("backgroundPosition", "center top");
          else if (label.getValign() == BValign.bottom)
            tableStyles.add("backgroundPosition", "center bottom");
          else if (label.getValign() == BValign.center)
            tableStyles.add("backgroundPosition", "center center");
        }
        else
        {
          // Any other alignment shows the img in place and clears the table background.
          imgStyles.add("display", "");
          tableStyles.add("backgroundImage", "");
        }
      }
    }
    tableProps.add("align", label.getHalign().toString());

    // The table uses the raw layout size, so 120 by 20 gives width 120px and height 20px.
    tableStyles.add("height", height + "px");
    tableStyles.add("width", width + "px");

    BBrush foreground = label.getForeground();
    // A disabled label is drawn with a solid #666 foreground instead of its own brush.
    if (!label.getEnabled())
      foreground = BBrush.makeSolid(BColor.make("#666"));

    HxUtil.makeFont(foreground, label.getFont(), fontStyles, label.getWordWrapEnabled());

    // A solid white brush is passed to makeBackground only when the label is its parent
    // BBorderPane's own label; otherwise null is passed.
    if ((label.getParentWidget() instanceof BBorderPane) &&
        (label == ((BBorderPane)label.getParentWidget()).getLabel()))
      HxUtil.makeBackground(label.getBackground(), BBrush.makeSolid(BColor.white), styles, op);
    else
      HxUtil.makeBackground(label.getBackground(), null, styles, op);

    HxUtil.makeAlignment(label.getHalign(), label.getValign(), styles);
    HxUtil.makeAlignment(label.getHalign(), label.getValign(), centerAlignment);

    // The image cell gets vertical alignment only, except for center, where the centre cell
    // already carries both alignments.
    if (!position.equals(BAlign.center)) // vertical alignment only, unless centering text over the image
      HxUtil.makeAlignment(null, label.getValign(), alignStyles);

    styles.add("cursor", "default");

    // Blink is set on the widget element, found by the op path, and on the img. Both branches emit
    // a call, so turning blink off is sent as well.
    if (label.getBlink())
    {
      // enable
      out.w("px.blink(document.getElementById('" + op.getPath() + "'), true);\n");
      out.w("px.blink(document.getElementById('" + op.scope("img") + "'), true);\n");
    }
    else
    {
      // disable
      out.w("px.blink(document.getElementById('" + op.getPath() + "'), false);\n");
      out.w("px.blink(document.getElementById('" + op.scope("img") + "'), false);\n");
    }

    // fontStyles and labelPosition are written to both anchors, so the text and the image share
    // them.
    text.write(op.scope("text"), op);
    events.write(op);
    fontStyles.write(op.scope("aText"), op);
    fontStyles.write(op.scope("aImage"), op);
    styles.setSnoopEnabled(false);
    styles.write(op);
    imgStyles.write(op.scope("img"), op);
    labelPosition.write(op.scope("aText"), op);
    labelPosition.write(op.scope("aImage"), op);
    imgProps.write(op.scope("img"), op);
    tableProps.write(op.scope("table"), op);
    tableStyles.write(op.scope("table"), op);
    // Alignment goes to the cell whose id is the lowercased alignment name: the cell holding the
    // image, or center.
    alignProperties.write(op.scope(position.toString().toLowerCase()), op);
    alignStyles.write(op.scope(position.toString().toLowerCase()), op);
    centerAlignment.write(op.scope("center"), op);
  }

  private static String escapeHtml(String s)
  {
    // Null passes through as null, and only &, <, >, double quotes and single quotes are replaced
    // with entities.
    if (s == null) return null;
    StringBuffer buf = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&':  buf.append("&amp;"); break;
        case '<':  buf.append("&lt;"); break;
        case '>':  buf.append("&gt;"); break;
        case '"':  buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default:   buf.append(c);
      }
    }
    return buf.toString();
  }

  static Class loadClass(String className, boolean hasDimensions)
  {
    try
    {
      // The same array-descriptor loading as the other widgets; a missing class becomes
      // NoClassDefFoundError.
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

  public static final BHxPxLabel INSTANCE = new BHxPxLabel();
  public static final Type TYPE = Sys.loadType(loadClass("[Lcom.tridium.hx.px.BHxPxLabel;", false));

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected BHxPxLabel() { }
}
