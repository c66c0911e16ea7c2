package javax.baja.ui;

import com.tridium.ui.theme.LabelTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BAlign;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;

/**
 * BLabel shows one or more lines of text and an optional image
 * to the left of the text, aligned within its bounds.
 */
public class BLabel
  extends BWidget
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final Property text = newProperty(0, "", null);
  public String getText() { return getString(text); }
  /**
   * Null becomes the empty string, so layout can split the text without a null check.
   */
  public void setText(String v) { setString(text, v == null ? "" : v, null); }

  public static final Property image = newProperty(0, BImage.NULL, null);
  public BImage getImage() { return (BImage)get(image); }
  public void setImage(BImage v) { set(image, v == null ? BImage.NULL : v, null); }

  public static final Property halign = newProperty(0, BHalign.center, null);
  public BHalign getHalign() { return (BHalign)get(halign); }
  public void setHalign(BHalign v) { set(halign, v, null); }

  public static final Property valign = newProperty(0, BValign.center, null);
  public BValign getValign() { return (BValign)get(valign); }
  public void setValign(BValign v) { set(valign, v, null); }

  public static final Property font = newProperty(0, BFont.NULL, null);
  public BFont getFont() { return (BFont)get(font); }
  public void setFont(BFont v) { set(font, v == null ? BFont.NULL : v, null); }

  public static final Property background = newProperty(0, BBrush.NULL, null);
  public BBrush getBackground() { return (BBrush)get(background); }
  public void setBackground(BBrush v) { set(background, v == null ? BBrush.NULL : v, null); }

  public static final Property foreground = newProperty(0, BBrush.NULL, null);
  public BBrush getForeground() { return (BBrush)get(foreground); }
  public void setForeground(BBrush v) { set(foreground, v == null ? BBrush.NULL : v, null); }

  /**
   * True if the label should blink to draw attention (the web pages make it blink).
   */
  public static final Property blink = newProperty(0, false, null);
  public boolean getBlink() { return getBoolean(blink); }
  public void setBlink(boolean v) { setBoolean(blink, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLabel.class);

  private static final BIcon icon = BIcon.std("widgets/label.png");
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BLabel() {}

  public BLabel(String text)
  {
    setText(text);
  }

  public BLabel(String text, BHalign halign)
  {
    setText(text);
    setHalign(halign);
  }

  public BLabel(String text, BFont font)
  {
    setText(text);
    setFont(font);
  }

  public BLabel(String text, BFont font, BHalign halign)
  {
    setText(text);
    setFont(font);
    setHalign(halign);
  }

  public BLabel(BImage image)
  {
    setImage(image);
  }

  public BLabel(BIcon icon, String text)
  {
    this(BImage.make(icon), text);
  }

  public BLabel(BImage image, String text)
  {
    setImage(image);
    setText(text);
  }

  public BLabel(BImage image, String text, BFont font)
  {
    setImage(image);
    setText(text);
    setFont(font);
  }

  public BLabel(BImage image, String text, BHalign halign)
  {
    setImage(image);
    setText(text);
    setHalign(halign);
  }

////////////////////////////////////////////////////////////////
// Padding
////////////////////////////////////////////////////////////////

  /**
   * Space between the bounds and the text and image.
   */
  public BInsets getPadding()
  {
    // An unset (NULL) padding falls back to BInsets.DEFAULT.
    return padding.isNull() ? BInsets.DEFAULT : padding;
  }

  public void setPadding(BInsets padding)
  {
    this.padding = (padding == null) ? BInsets.NULL : padding;
    relayout();
  }

  /**
   * Wrap the text at word boundaries into lines no wider than
   * width (when enabled).
   */
  public void setWordWrapEnabled(boolean enabled, double width)
  {
    this.wordWrap = enabled;
    this.wrapWidth = width;
    // Clearing the lines makes the next paint measure again.
    layout.lines = null;
    relayout();
  }

  public boolean isWordWrapEnabled() { return wordWrap; }

  public boolean getWordWrapEnabled() { return wordWrap; }

  /**
   * Where the text stands beside the image: BAlign.left puts it on the
   * image's left; otherwise (the default, BAlign.right) on its right.
   */
  public void setTextToIconAlign(BAlign align)
  {
    textToIconAlign = align;
    repaint();
  }

  public BAlign getTextToIconAlign() { return textToIconAlign; }

  /**
   * The space between the image and the text.
   */
  public double getTextIconGap() { return GAP; }

////////////////////////////////////////////////////////////////
// Theme
////////////////////////////////////////////////////////////////

  LabelTheme theme() { return Theme.label(); }

  /**
   * The font to draw with: the font property, else the theme's.
   */
  public BFont getRenderFont()
  {
    BFont f = getFont();
    if (f == null || f.isNull()) f = theme().getTextFont(this);
    return f;
  }

  BImage getRenderImage()
  {
    // The image comes from the theme for this label; NULL becomes null so that layout treats it as
    // no image.
    BImage img = theme().getIcon(this);
    return (img == null || img.isNull()) ? null : img;
  }

  public String getStyleSelector() { return "label"; }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void changed(Property p, Context cx)
  {
    // These change the measured lines or size, so the cached layout is dropped and rebuilt before
    // the next paint.
    if (p == text || p == image || p == font)
    {
      layout.lines = null;
      forceLayout = true;
      relayout();
    }
    super.changed(p, cx);
  }

  public void computePreferredSize()
  {
    layout.lines = null;
    layout.computeBounds();
    BInsets pad = getPadding();
    // E.g. two lines each 20 wide and 14 high, a 16x16 image and padding of 2 on every side:
    // 20+16+4 wide by max(28,16) high, plus padding, gives 44x32.
    setPreferredSize(layout.width + pad.left + pad.right,
                     layout.height + pad.top + pad.bottom);
  }

  public void doLayout(BWidget[] kids)
  {
    forceLayout = false;
    BInsets pad = getPadding();
    double w = getWidth() - pad.left - pad.right;
    double h = getHeight() - pad.top - pad.bottom;
    layout.lines = null;
    layout.computeBounds();
    // Aligns inside the padded area, then shifts by the left and top padding. E.g. width 100,
    // padding 2 on each side, content 40 wide and centered: (96-40)/2+2 = 30.
    layout.computeAlignment(w, h);
    layout.xo += pad.left;
    layout.yo += pad.top;
  }

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    // Paint can come before any layout, or after a change that dropped the cached lines.
    if (forceLayout || layout.lines == null) doLayout(null);

    BBrush bg = getBackground();
    // Buttons are subclasses, and they skip the background fill here.
    if (bg != null && !bg.isNull() && !(this instanceof BAbstractButton))
    {
      g.setBrush(bg);
      g.fillRect(0, 0, getWidth(), getHeight());
    }

    BImage img = layout.image;
    double x = layout.xo;
    double y = layout.yo;
    if (img != null)
    {
      // The image is centered vertically within the content block.
      double iy = y + (layout.height - img.getHeight()) / 2.0;
      // With the text to the left of the image, the image sits at the block's right end and the
      // text starts at x. Otherwise the image comes first and the text follows it, plus GAP when
      // there is text.
      if (textToIconAlign == BAlign.left)
      {
        paintIcon(g, img, x + layout.width - img.getWidth(), iy);
      }
      else
      {
        paintIcon(g, img, x, iy);
        x += img.getWidth() + (layout.textWidth > 0 ? GAP : 0);
      }
    }

    BFont f = layout.font;
    g.setFont(f);
    BBrush fg = getForeground();
    if (fg == null || fg.isNull()) fg = theme().getTextBrush(this);
    g.setBrush(fg);

    String[] lines = layout.lines;
    double lineH = f.getHeight();
    double ty = y + (layout.height - lines.length * lineH) / 2.0 + f.getAscent();
    for(int i=0; i<lines.length; ++i)
    {
      double lx = x;
      double lw = f.width(lines[i]);
      int ha = getHalign().getOrdinal();
      // Each line is aligned within the widest line's width; left alignment keeps lx = x.
      if (ha == BHalign.CENTER) lx = x + (layout.textWidth - lw) / 2.0;
      else if (ha == BHalign.RIGHT) lx = x + (layout.textWidth - lw);
      paintText(g, lines[i], lx, ty);
      ty += lineH;
    }
  }

  /** Paints the label's image with its top left corner at x, y. */
  protected void paintIcon(Graphics g, BImage icon, double x, double y)
  {
    g.drawImage(icon, x, y);
  }

  /** Paints one line of the label's text on the baseline y, greyed while disabled. */
  protected void paintText(Graphics g, String text, double x, double y)
  {
    if (isEnabled())
      g.drawString(text, x, y);
    else
      theme().paintDisabledText(g, this, text, x, y);
  }

////////////////////////////////////////////////////////////////
// Layout helper
////////////////////////////////////////////////////////////////

  /**
   * The measured text lines and image of the label, and their
   * offset (xo, yo) within the label after alignment.
   */
  class LabelLayout
  {
    void computeBounds()
    {
      font = getRenderFont();
      image = getRenderImage();
      String s = getText();
      // No text gives no lines. Splitting with -1 keeps trailing empty lines, so "a\n" is two
      // lines.
      lines = (s.length() == 0) ? new String[0] : s.split("\n", -1);
      if (wordWrap && wrapWidth > 0) lines = wrap(lines, font, wrapWidth);
      textWidth = 0;
      for(int i=0; i<lines.length; ++i)
        textWidth = Math.max(textWidth, font.width(lines[i]));
      double textHeight = lines.length * font.getHeight();
      width = textWidth;
      height = textHeight;
      if (image != null)
      {
        width += image.getWidth() + (textWidth > 0 ? GAP : 0);
        height = Math.max(height, image.getHeight());
      }
      // An empty label with no image still keeps one line's height.
      if (lines.length == 0 && image == null) height = font.getHeight();
    }

    void computeAlignment(double w, double h)
    {
      switch(getHalign().getOrdinal())
      {
        // Content wider than the area gives negative offsets; centered content then overflows both
        // sides equally.
        case BHalign.CENTER: xo = (w - width) / 2.0; break;
        case BHalign.RIGHT:  xo = w - width; break;
        default:             xo = 0;
      }
      switch(getValign().getOrdinal())
      {
        case BValign.TOP:    yo = 0; break;
        case BValign.BOTTOM: yo = h - height; break;
        default:             yo = (h - height) / 2.0;
      }
    }

    String[] lines;
    BFont font;
    BImage image;
    double textWidth, width, height;
    double xo, yo;
  }

  /**
   * Break each line at spaces so that no line is wider than width
   * (a single word wider than width keeps a line of its own).
   */
  static String[] wrap(String[] lines, BFont font, double width)
  {
    java.util.ArrayList out = new java.util.ArrayList();
    for(int i=0; i<lines.length; ++i)
    {
      // Words are split on single spaces. An empty line still yields one empty line, so blank
      // lines survive.
      String[] words = lines[i].split(" ");
      StringBuffer line = new StringBuffer();
      for(int j=0; j<words.length; ++j)
      {
        String next = (line.length() == 0) ? words[j] : line + " " + words[j];
        // The first word of a line is always taken, so an over-wide word stands alone. E.g. with
        // width 50, words 20 wide and a space of 5, "aa bb" is 45 and fits; adding "cc" makes 70,
        // so "cc" starts a new line.
        if (line.length() > 0 && font.width(next) > width)
        {
          out.add(line.toString());
          line = new StringBuffer(words[j]);
        }
        else
        {
          line = new StringBuffer(next);
        }
      }
      out.add(line.toString());
    }
    return (String[])out.toArray(new String[out.size()]);
  }

  /**
   * Space between the image and the text, used only when there is text.
   */
  static final double GAP = 4;
  private boolean wordWrap;
  private BAlign textToIconAlign = BAlign.right;
  private double wrapWidth;

  LabelLayout layout = new LabelLayout();
  /**
   * True until the first layout, so the first paint lays the label out.
   */
  boolean forceLayout = true;
  BInsets padding = BInsets.NULL;
}
