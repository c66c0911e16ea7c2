package javax.baja.hx;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.gx.BImage;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;

import com.tridium.web.WebUtil;

/**
 * Helpers for the HTML and script the hx views write.
 */
public final class HxUtil
{

////////////////////////////////////////////////////////////////
// Text
////////////////////////////////////////////////////////////////

  /**
   * The text with the HTML special characters (&lt; &gt; &amp; " ')
   * written as entities.
   */
  public static String encodeText(String s)
  {
    // A null text gives the empty string, so callers can pass a value that was never set.
    if (s == null) return "";
    // The 16 spare characters leave room for a few entities before the buffer has to grow.
    StringBuffer b = new StringBuffer(s.length() + 16);
    for (int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '<':  b.append("&lt;"); break;
        case '>':  b.append("&gt;"); break;
        case '&':  b.append("&amp;"); break;
        case '"':  b.append("&quot;"); break;
        // The apostrophe is escaped as well, so the result can stand between single quotes in an
        // attribute as well as between double quotes.
        case '\'': b.append("&#39;"); break;
        default:   b.append(c);
      }
    }
    return b.toString();
  }

  /**
   * An address to put between the quotes of an href: the quotes, the
   * angle brackets, spaces and control characters are percent-encoded,
   * and an address whose scheme is "javascript" is refused ("#").
   */
  public static String encodeURLForHref(String url)
  {
    if (url == null) return "";
    String t = url.trim();
    // The scheme test runs on the trimmed text and ignores case, so " JavaScript:..." is refused
    // too.
    if (t.regionMatches(true, 0, "javascript:", 0, 11)) return "#";
    StringBuffer b = new StringBuffer(url.length() + 16);
    for (int i=0; i<url.length(); ++i)
    {
      char c = url.charAt(i);
      // Every character encoded here is below 0x80, so two hex digits always suffice: '"' (0x22)
      // gives "%22" and a space gives "%20".
      if (c == '"' || c == '\'' || c == '<' || c == '>' || c == ' ' || c == '`' || c < 0x20 || c == 0x7f)
        b.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
         .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
      else
        b.append(c);
    }
    return b.toString();
  }

  /**
   * The text as it may stand between the quotes of a JavaScript string
   * literal (single or double quoted) inside an HTML page: backslash,
   * quotes and line ends are escaped, and '&lt;', '&gt;' and '&amp;' are
   * written as \\u escapes so that no tag can close the script.
   */
  public static String escapeJsStringLiteral(String s)
  {
    if (s == null) return "";
    StringBuffer b = new StringBuffer(s.length() + 16);
    for (int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '\\': b.append("\\\\"); break;
        case '"':  b.append("\\\""); break;
        case '\'': b.append("\\'"); break;
        case '\n': b.append("\\n"); break;
        case '\r': b.append("\\r"); break;
        case '\t': b.append("\\t"); break;
        case '<': case '>': case '&': case '\u2028': case '\u2029':
          String hex = Integer.toHexString(c);
          b.append("\\u");
          for (int k=hex.length(); k<4; ++k) b.append('0');
          b.append(hex);
          break;
        default:
          if (c < 0x20) { b.append("\\u00").append(c < 0x10 ? "0" : "").append(Integer.toHexString(c)); }
          else b.append(c);
      }
    }
    return b.toString();
  }

////////////////////////////////////////////////////////////////
// Browser
////////////////////////////////////////////////////////////////

  /**
   * True if the request comes from Internet Explorer 6 (its user agent
   * says "MSIE 6" among its comments).
   */
  public static boolean isUserAgentIE6(HxOp op)
  {
    // A user agent may have no comments (null), which the loop guards against.
    String[] c = op.getUserAgent().getComments();
    for (int i=0; c != null && i<c.length; ++i)
      if (c[i].trim().startsWith("MSIE 6")) return true;
    return false;
  }

  /**
   * How often, in milliseconds, the page asks for updates: the system
   * property "hx.pollFreq", else 2000.
   */
  public static int getPollFreq()
  {
    // If the property is missing or is not a number, the default 2000 is used.
    return Integer.getInteger("hx.pollFreq", 2000).intValue();
  }

////////////////////////////////////////////////////////////////
// Graphics
////////////////////////////////////////////////////////////////

  /**
   * The color of a solid brush; def for a null brush, a gradient or an
   * image.
   */
  public static javax.baja.gx.BColor makeColor(javax.baja.gx.BBrush brush, javax.baja.gx.BColor def)
  {
    if (brush == null || brush.isNull()) return def;
    javax.baja.gx.BBrush.Paint p = brush.getPaint();
    if (p instanceof javax.baja.gx.BBrush.Solid) return ((javax.baja.gx.BBrush.Solid)p).getColor();
    return def;
  }

  /**
   * The CSS color of a solid brush; the CSS color def for a null brush, a
   * gradient or an image.
   */
  public static String makeColor(javax.baja.gx.BBrush brush, String def)
  {
    // The null default lets a missing color fall through to the CSS default def. The cast picks
    // the BColor overload.
    javax.baja.gx.BColor c = makeColor(brush, (javax.baja.gx.BColor)null);
    return c == null || c.isNull() ? def : c.toHtmlString();
  }

  /**
   * The font as the value of a CSS "font" (style, weight, size in
   * points, family).
   */
  public static String makeFont(javax.baja.gx.BFont font)
  {
    StringBuffer s = new StringBuffer();
    if (font.isItalic()) s.append("italic ");
    if (font.isBold()) s.append("bold ");
    // The size is rounded to whole points, so 10.6 is written as "11pt ".
    s.append((int)Math.round(font.getSize())).append("pt ");
    s.append(font.getName());
    return s.toString();
  }

  /**
   * Add the styles of a font drawn with the foreground brush: its color
   * (a solid brush only), the CSS font (none for a null font) and
   * whether the text wraps at spaces.
   */
  public static void makeFont(javax.baja.gx.BBrush foreground, javax.baja.gx.BFont font, PropertiesCollection styles, boolean wordWrap)
  {
    javax.baja.gx.BColor c = makeColor(foreground, (javax.baja.gx.BColor)null);
    if (c != null && !c.isNull()) styles.add("color", c.toHtmlString());
    if (font != null && !font.isNull()) styles.add("font", makeFont(font));
    // The wrap style is added even when no color or font is.
    styles.add("whiteSpace", wordWrap ? "normal" : "nowrap");
  }

  /**
   * Add the background styles of the brush: a solid color, the first
   * color of a gradient, or an image; def stands for a null brush
   * (no background at all if def is null too).
   */
  public static void makeBackground(javax.baja.gx.BBrush brush, javax.baja.gx.BBrush def, PropertiesCollection styles, HxOp op)
  {
    if (brush == null || brush.isNull()) brush = def;
    if (brush == null || brush.isNull())
    {
      // Both properties are still added, with empty values, when neither brush gives a background.
      styles.add("backgroundColor", "");
      styles.add("backgroundImage", "");
      return;
    }
    javax.baja.gx.BBrush.Paint p = brush.getPaint();
    javax.baja.gx.BColor color = null;
    if (p instanceof javax.baja.gx.BBrush.Solid) color = ((javax.baja.gx.BBrush.Solid)p).getColor();
    else if (p instanceof javax.baja.gx.BBrush.Gradient)
    {
      javax.baja.gx.BBrush.Stop[] stops = ((javax.baja.gx.BBrush.Gradient)p).getStops();
      // A gradient with no stops leaves color null, which gives a transparent background below.
      if (stops.length > 0) color = stops[0].getColor();
    }
    else if (p instanceof javax.baja.gx.BBrush.Image)
    {
      // An image brush sets only the image, from its first ord; no backgroundColor is added for
      // it.
      BOrdList ords = ((javax.baja.gx.BBrush.Image)p).getImage().getOrdList();
      if (ords.size() > 0)
        styles.addUnsafe("backgroundImage", "url(" + encodeURLForHref(op.toUri(ords.get(0)))
          .replace("(", "%28").replace(")", "%29").replace("\\", "%5C") + ")");
      return;
    }
    // A color with an alpha of zero is written as "transparent" instead of as its HTML color.
    if (color == null || color.isNull() || color.getAlpha() == 0) styles.add("backgroundColor", "transparent");
    else styles.add("backgroundColor", color.toHtmlString());
  }

  /**
   * Add the styles that align text: the horizontal alignment (none if
   * null; fill as left) and the vertical one (none if null).
   */
  public static void makeAlignment(javax.baja.ui.enums.BHalign halign, javax.baja.ui.enums.BValign valign, PropertiesCollection styles)
  {
    if (halign != null)
    {
      int h = halign.getOrdinal();
      // Any alignment other than CENTER or RIGHT, fill among them, is written as "left".
      styles.add("textAlign", h == javax.baja.ui.enums.BHalign.CENTER ? "center" : h == javax.baja.ui.enums.BHalign.RIGHT ? "right" : "left");
    }
    if (valign != null)
    {
      int v = valign.getOrdinal();
      // CSS calls vertical centering "middle". Any alignment other than CENTER or BOTTOM is
      // written as "top".
      styles.add("verticalAlign", v == javax.baja.ui.enums.BValign.CENTER ? "middle" : v == javax.baja.ui.enums.BValign.BOTTOM ? "bottom" : "top");
    }
  }

  /**
   * Add the border styles of a border: its style and the width of each side.
   */
  public static void makeBorder(javax.baja.ui.BBorder border, PropertiesCollection styles)
  {
    // A null border gets only the "none" style, with no color or widths.
    if (border == null || border.isNull()) { styles.add("borderStyle", "none"); return; }
    styles.add("borderStyle", border.getStyle());
    styles.add("borderColor", "black");
    // The sides are written in the CSS shorthand order: top, right, bottom, left.
    styles.add("borderWidth", px(border.topWidth) + " " + px(border.rightWidth) + " " + px(border.bottomWidth) + " " + px(border.leftWidth));
  }

  /**
   * Add the padding of the insets (top, right, bottom, left).
   */
  public static void makePadding(javax.baja.gx.BInsets insets, PropertiesCollection styles)
  {
    if (insets != null && !insets.isNull()) styles.add("padding", px(insets));
  }

  /**
   * Add the margin of the insets (top, right, bottom, left).
   */
  public static void makeMargin(javax.baja.gx.BInsets insets, PropertiesCollection styles)
  {
    if (insets != null && !insets.isNull()) styles.add("margin", px(insets));
  }

  private static String px(javax.baja.gx.BInsets i)
  {
    return px(i.top) + " " + px(i.right) + " " + px(i.bottom) + " " + px(i.left);
  }

  /**
   * The cast truncates toward zero, so 2.9 gives "2px" and -0.5 gives "0px".
   */
  private static String px(double d) { return ((int)d) + "px"; }

  /**
   * True if the browser of the request draws no canvas (Internet
   * Explorer before version 9).
   */
  public static boolean isUserAgentWithoutCanvas(HxOp op)
  {
    String[] c = op.getUserAgent().getComments();
    for (int i=0; c != null && i<c.length; ++i)
    {
      String s = c[i].trim();
      // Comments other than "MSIE " ones are skipped. "MSIE 8.0" parses to 8.0, which is below 9,
      // so the answer is true. A version that does not parse gives false.
      if (!s.startsWith("MSIE ")) continue;
      try { return Double.parseDouble(s.substring(5).trim()) < 9; }
      catch (NumberFormatException e) { return false; }
    }
    return false;
  }

  /**
   * Let the page element of the path be scrolled by touch, once the page
   * has loaded.
   */
  public static void addTouchScroll(String path, HxOp op)
  {
    // The path goes inside a double-quoted script literal, so it is escaped for that.
    op.addOnload("hx.addTouchScroll(\"" + escapeJsStringLiteral(path) + "\");");
  }

////////////////////////////////////////////////////////////////
// Images
////////////////////////////////////////////////////////////////

  /**
   * Write an img element of the image (its first ord, as an address of
   * this request), with more attributes written as given.
   */
  public static void makeImage(BImage image, String attrs, HxOp op)
  {
    // With this overload there is no alt text and the attributes are quoted with a single quote.
    makeImage(image, attrs, null, "'", op);
  }

  /**
   * Write an img element of the image as makeImage(image, attrs, op)
   * does, with the alt text given (none if null) and the attribute
   * values quoted by quote (a single quote if null).
   */
  public static void makeImage(BImage image, String attrs, String alt, String quote, HxOp op)
  {
    HtmlWriter out = op.getHtmlWriter();
    String q = quote == null ? "'" : quote;
    BOrdList ords = image == null ? BOrdList.NULL : image.getOrdList();
    out.w("<img src=").w(q);
    // An image with no ords gets an empty src.
    if (ords.size() > 0) out.w(encodeURLForHref(op.toUri(ords.get(0))));
    // The alt text goes through safe(); the attrs string is written exactly as given.
    out.w(q).w(" alt=").w(q).safe(alt == null ? "" : alt).w(q);
    if (attrs != null && attrs.length() > 0) out.w(" ").w(attrs);
    out.w("/>");
  }

  public static void makeImage(BImage image, HxOp op)
  {
    makeImage(image, null, op);
  }

////////////////////////////////////////////////////////////////
// Form values
////////////////////////////////////////////////////////////////

  /**
   * Write a hidden form element of the op's scope with the value.
   */
  public static void writeFormValue(String name, String value, HxOp op)
  {
    // The name and the id are both the scoped name, so script can find by id the element that
    // posts under that name.
    op.getHtmlWriter().w("<input type='hidden' ").attr("name", op.scope(name))
      .w(" ").attr("id", op.scope(name)).w(" ").attr("value", value == null ? "" : value).w("/>");
  }

  /**
   * Write the value posted for name again as a hidden form element, so
   * that it is posted with the next submit too (nothing if none was).
   */
  public static void persistFormValue(String name, HxOp op)
  {
    String v = op.getFormValue(name);
    // Null means nothing was posted under the name; an empty string that was posted is still
    // written again.
    if (v != null) writeFormValue(name, v, op);
  }

  /**
   * The script that sets the value of the page element id (in an
   * update of a page already shown); quote is the quote character the
   * script uses around the value.
   */
  public static String getUpdateValueInvokeCode(String id, String value, String quote, HxOp op)
  {
    // The id and value are escaped for both kinds of quote, so either quote character gives a
    // valid literal.
    return "hx.setValue(" + quote + escapeJsStringLiteral(id) + quote + ","
      + quote + escapeJsStringLiteral(value) + quote + ");\n";
  }

////////////////////////////////////////////////////////////////
// Views
////////////////////////////////////////////////////////////////

  /**
   * The hx views of the op's target that the request's profile offers.
   */
  public static AgentList getViews(HxOp op)
  {
    // Only agents of the BHxView type are kept.
    AgentList list = op.get().getAgents(op).filter(javax.baja.agent.AgentFilter.is(BHxView.TYPE));
    BHxProfile profile = op.getProfile();
    // With no profile, every hx view of the target is offered.
    if (profile == null) return list;
    // The list is walked backwards so that a removal does not shift the entries still to be
    // checked.
    for (int i=list.size()-1; i>=0; --i)
      if (!profile.hasView(op.get(), list.get(i))) list.remove(i);
    return list;
  }

  /**
   * The default of the op's target's hx views.
   */
  public static AgentInfo getDefaultView(HxOp op)
  {
    return getViews(op).getDefault();
  }

  /**
   * The address of an ord as seen from the request of the op.
   */
  public static String toUri(HxOp op, BOrd ord)
  {
    return WebUtil.toUri(op, op.getRequest(), ord);
  }

  private HxUtil() {}
}
