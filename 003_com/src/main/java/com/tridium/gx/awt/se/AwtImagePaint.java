package com.tridium.gx.awt.se;

import com.tridium.gx.awt.AwtEnv;
import com.tridium.gx.awt.AwtImagePeer;

import java.awt.Image;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

import javax.baja.gx.BBrush;

/**
 * AwtImagePaint base class.  All subclasses of ImagePaint implement
 * java.awt.Paint/Context.
 *
 */
abstract class AwtImagePaint
  implements Paint, PaintContext
{

  //////////////////////////////////////////////////////////////////////////
  // Factory
  //////////////////////////////////////////////////////////////////////////

  static AwtImagePaint make(BBrush.Image img)
  {
    // request a repaint once the image has loaded
    try
    {
      // The image peer is asked to repaint once loaded so the fill gets redrawn. A failure here is
      // only printed, and the paint is still built.
      AwtImagePeer x = AwtEnv.peer(img.getImage());
      x.data.repaintOnLoad = true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    // construct appropriate ImagePaint instance for the tile mode
    switch(img.getTile())
    {
      // The tile value selects the subclass; any other value throws IllegalStateException.
      case 0: return new UntiledImagePaint(img);
      case 1: return new TexturedImagePaint(img);
      case 2: return new XTiledImagePaint(img);
      case 3: return new YTiledImagePaint(img);
    }
    throw new IllegalStateException();
  }

  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////

  protected AwtImagePaint(BBrush.Image img)
  {
    this.brush  = img;
    this.loaded = false;
  }

  //////////////////////////////////////////////////////////////////////////
  // isLoaded()
  //////////////////////////////////////////////////////////////////////////

  boolean isLoaded()
  {
    // Loading completes at most once. Until then, callers fall back to transparent and the default
    // RGB color model.
    if (this.loaded) return true;

    // check if image peer is loaded yet
    AwtImagePeer p = AwtEnv.peer(this.brush.getImage());
    if (!p.isLoaded()) return false;

    // check to see if we have a non-null image yet
    Image img = p.data.getImage();
    if (img == null) return false;

    // cache dimensions
    bufW = img.getWidth(null);
    bufH = img.getHeight(null);

    // initialize our BufferedImage buffer
    if (img instanceof BufferedImage)
      this.buffer = (BufferedImage)img;
    else
    {
      // A non-BufferedImage is copied into an ARGB buffer so subclasses can read pixels from one
      // uniform type.
      this.buffer = new BufferedImage(bufW, bufH, BufferedImage.TYPE_INT_ARGB);
      this.buffer.getGraphics().drawImage(img, 0, 0, null);
    }

    // finishLoading runs after buffer, bufW and bufH are set, but before loaded is true.
    finishLoading();
    this.loaded = true;
    return true;
  }

  abstract void finishLoading();

  //////////////////////////////////////////////////////////////////////////
  // Paint Interface
  //////////////////////////////////////////////////////////////////////////

  public int getTransparency()
  {
    if (!isLoaded()) return AwtEnv.TRANSPARENT.getTransparency();
    return this.buffer.getColorModel().getTransparency();
  }

  public void dispose()
  {
  }

  //////////////////////////////////////////////////////////////////////////
  // PaintContext Interface
  //////////////////////////////////////////////////////////////////////////

  public ColorModel getColorModel()
  {
    if (!isLoaded()) return ColorModel.getRGBdefault();
    return this.buffer.getColorModel();
  }

  // getRaster implementation provided per tile mode

  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////

  protected BBrush.Image brush;   // brush
  protected boolean loaded;            // if image is loaded
  protected PaintContext unloadedContext;

  protected BufferedImage buffer;  // buffered image
  protected int bufW, bufH;        // buffer dimensions

}
