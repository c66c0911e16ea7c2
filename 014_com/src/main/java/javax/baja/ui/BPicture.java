package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScaleMode;
import javax.baja.ui.enums.BValign;

/**
 * A widget showing an image, aligned within its bounds and scaled
 * by the scale mode: none (natural size), fit (stretched to the
 * bounds), fitRatio (as large as fits, keeping its proportions) or
 * zoom (as fitRatio, but never smaller than natural size).
 */
public class BPicture
  extends BWidget
{
  public static final Property image = newProperty(0, BImage.NULL, null);
  public BImage getImage() { return (BImage)get(image); }
  /**
   * A null image is stored as BImage.NULL, so getImage never returns null and paint only needs
   * isNull.
   */
  public void setImage(BImage v) { set(image, v == null ? BImage.NULL : v, null); }

  public static final Property scale = newProperty(0, BScaleMode.none, null);
  public BScaleMode getScale() { return (BScaleMode)get(scale); }
  public void setScale(BScaleMode v) { set(scale, v, null); }

  public static final Property halign = newProperty(0, BHalign.center, null);
  public BHalign getHalign() { return (BHalign)get(halign); }
  public void setHalign(BHalign v) { set(halign, v, null); }

  public static final Property valign = newProperty(0, BValign.center, null);
  public BValign getValign() { return (BValign)get(valign); }
  public void setValign(BValign v) { set(valign, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPicture.class);

  public BPicture() {}

  public BPicture(BImage image)
  {
    setImage(image);
  }

  public void computePreferredSize()
  {
    BImage img = getImage();
    if (img.isNull()) setPreferredSize(0, 0);
    else setPreferredSize(img.getWidth(), img.getHeight());
  }

  public void paint(Graphics g)
  {
    BImage img = getImage();
    // Images of zero width or height are skipped, since the scale factors below divide by their
    // size.
    if (img.isNull() || img.getWidth() <= 0 || img.getHeight() <= 0) return;
    double iw = img.getWidth(), ih = img.getHeight();
    double sx = 1, sy = 1;
    switch(getScale().getOrdinal())
    {
      case BScaleMode.FIT:       sx = getWidth() / iw; sy = getHeight() / ih; break;
      // For example, a 100x50 image in a 200x200 widget gets min(2, 4) = 2 and is drawn 200x100.
      case BScaleMode.FIT_RATIO: sx = sy = Math.min(getWidth() / iw, getHeight() / ih); break;
      // The same 100x50 image in a 50x50 widget would fit at 0.5, but zoom keeps it at 1, so it
      // stays 100x50.
      case BScaleMode.ZOOM:      sx = sy = Math.max(1, Math.min(getWidth() / iw, getHeight() / ih)); break;
    }
    double w = iw * sx, h = ih * sy;
    double x = 0, y = 0;
    int ha = getHalign().getOrdinal(), va = getValign().getOrdinal();
    // Left and top keep x or y at 0.
    if (ha == BHalign.CENTER) x = (getWidth() - w) / 2.0;
    else if (ha == BHalign.RIGHT) x = getWidth() - w;
    if (va == BValign.CENTER) y = (getHeight() - h) / 2.0;
    else if (va == BValign.BOTTOM) y = getHeight() - h;
    // pop is in finally, so the translate and scale never leak past this paint, even if drawing
    // throws.
    g.push();
    try
    {
      g.translate(x, y);
      // No transform is applied at natural size.
      if (sx != 1 || sy != 1) g.transform(BTransform.makeScale(sx, sy));
      g.drawImage(img, 0, 0);
    }
    finally
    {
      g.pop();
    }
  }
}
