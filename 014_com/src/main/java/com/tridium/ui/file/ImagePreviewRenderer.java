/*
 * Previews an image file by loading it, shrinking it when it does not fit, centering it, and
 * placing its name and pixel dimensions beneath it. doPrepare, run on the base class's preparer
 * thread, does the loading, scaling and layout into the fields, and doPaint draws from them.
 */
package com.tridium.ui.file;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BWidget;

public class ImagePreviewRenderer
  extends PreviewRenderer
{

////////////////////////////////////////////////////////////////
// doPaint
////////////////////////////////////////////////////////////////

  public void doPaint(Graphics g)
  {
    g.setBrush(BColor.black);

    g.setFont(Theme.widget().getBoldText());
    g.drawString(name, nameLoc.x, nameLoc.y);
    
    g.setFont(Theme.widget().getTextFont());
    g.drawString(size, sizeLoc.x, sizeLoc.y);
    
    // The image stays null until doPrepare has assigned it.
    if(image != null)
      g.drawImage(image, imageBounds.x, imageBounds.y);
  }

////////////////////////////////////////////////////////////////
// prepare
////////////////////////////////////////////////////////////////

  public void doPrepare(double w, double h)
  {
    // load image and get dimensions
    
    image = BImage.make(file.getNavOrd());
    // sync is called before any dimension is read, since both the size text and the scaling depend
    // on width and height.
    image.sync();
    name = file.getNavDisplayName(null);
    // The size text uses the original dimensions truncated to ints, such as "640x480", and is
    // built before any scaling.
    size = String.valueOf((int)image.getWidth()) + 'x' + String.valueOf((int)image.getHeight());

    BFont text = Theme.widget().getTextFont();
    BFont bold = Theme.widget().getBoldText();

    double ascent = text.getAscent();
    double height = text.getHeight();
    double nameWidth = bold.width(name);
    double sizeWidth = text.width(size);

    // scale image maintaining aspect

    double origWidth = image.getWidth();
    double origHeight = image.getHeight();

    // The usable area keeps a one-unit margin on each side and reserves two text lines below the
    // image for the name and size.
    double areaWidth = w - 2;
    double areaHeight = h - 2 - (height * 2);

    // Only images that overflow are scaled; smaller ones keep their natural size and are never
    // enlarged.
    if(origWidth > areaWidth || origHeight > areaHeight)
    {
      double scale;
      double wScale = areaWidth / origWidth;
      double hScale = areaHeight / origHeight;
      
      // The smaller ratio is used so both sides fit with the aspect kept; 800x400 into 200x150
      // gives wScale 0.25 and hScale 0.375, so scale 0.25 yields 200x100.
      if(wScale < hScale)
        scale = wScale;
      else
        scale = hScale;

      image = image.transform(BTransform.makeScale(scale, scale));
    }

    double width = image.getWidth();
    double height_ = image.getHeight();

    // The image and the two text lines below it are centered vertically as one block, and the
    // image is centered horizontally.
    imageBounds.set((w - width) / 2,
                    (h - height_ - (height * 2)) / 2,
                    width,
                    height_);

    // The name's baseline sits one ascent below the image's bottom edge, and the size line sits
    // one text height further down.
    nameLoc.set((w - nameWidth) / 2,
                imageBounds.y + height_ + ascent);

    sizeLoc.set((w - sizeWidth) / 2,
                imageBounds.y + height_ + height + ascent);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BImage image;
  RectGeom imageBounds;
  Point nameLoc;
  Point sizeLoc;
  String name;
  String size;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    imageBounds = new RectGeom();
    nameLoc = new Point();
    sizeLoc = new Point();
    name = "";
    size = "";
  }

  public ImagePreviewRenderer(BWidget parent) { super(parent); initFields(); }

}
