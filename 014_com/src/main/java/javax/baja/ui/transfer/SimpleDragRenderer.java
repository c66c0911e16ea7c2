package javax.baja.ui.transfer;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.BIcon;

import com.tridium.ui.theme.Theme;

/**
 * SimpleDragRenderer drags an icon and a line of text.
 */
public class SimpleDragRenderer
  implements DragRenderer
{
  public SimpleDragRenderer(BIcon icon, String text)
  {
    // A null icon gives a line drawn without an icon.
    this(icon == null ? null : BImage.make(icon), text);
  }

  public SimpleDragRenderer(BImage icon, String text)
  {
    this(new BImage[] { icon }, new String[] { text });
  }

  /**
   * One line per dragged item: its icon and its text.
   */
  public SimpleDragRenderer(BImage[] icons, String[] texts)
  {
    this.icons = icons;
    this.texts = new String[texts.length];
    // Null texts become "" so measuring and drawing never see null.
    for (int i=0; i<texts.length; ++i) this.texts[i] = texts[i] == null ? "" : texts[i];
  }

  /**
   * One line per marked object: its name.
   */
  public SimpleDragRenderer(javax.baja.space.Mark mark)
  {
    // The icons are filled in after this(...), because the array must exist first. The field is
    // final but its elements are not.
    this(new BImage[mark.size()], mark.getNames());
    for (int i=0; i<mark.size(); ++i)
      icons[i] = BImage.make(mark.getValue(i).getIcon());
  }

  public SimpleDragRenderer(String text)
  {
    this((BImage)null, text);
  }

  BFont font()
  {
    return font != null ? font : Theme.widget().getTextFont();
  }

  double lineHeight()
  {
    // Lines are the font height plus 4, and never less than 18.
    return Math.max(18, font().getHeight() + 4);
  }

  public RectGeom getDragEffectRectGeom()
  {
    BFont font = font();
    double w = 0;
    // Text is drawn at x 20, so 22 leaves 2 after it. For example, text 100 wide gives 122.
    for (int i=0; i<texts.length; ++i) w = Math.max(w, font.width(texts[i]) + 22);
    // The effect sits 10 right of and below the cursor plus the offsets, and is one line high even
    // with no texts.
    return new RectGeom(10 + xCursorOffset, 10 + yCursorOffset, w, lineHeight() * Math.max(1, texts.length));
  }

  public void paintDragEffect(Graphics g)
  {
    BFont font = font();
    double lh = lineHeight();
    g.setFont(font);
    g.setBrush(BColor.black);
    for (int i=0; i<texts.length; ++i)
    {
      double y = i * lh;
      // icons may be shorter than texts or hold nulls, and those lines get no icon.
      if (icons != null && i < icons.length && icons[i] != null) g.drawImage(icons[i], 2, y + 1);
      // This centres the text in the line. For example, lh 18 and font height 14 put the top at 2
      // and the baseline at 2 plus the ascent.
      g.drawString(texts[i], 20, y + (lh - font.getHeight()) / 2 + font.getAscent());
    }
  }

  /** The font of the text; the widget text font when null. */
  public BFont font;
  /** Where the effect sits against the cursor. */
  public double xCursorOffset;
  public double yCursorOffset;

  final BImage[] icons;
  final String[] texts;
}
