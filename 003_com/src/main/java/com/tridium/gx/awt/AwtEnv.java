package com.tridium.gx.awt;

import com.tridium.gx.FontPeer;
import com.tridium.gx.GxEnv;
import com.tridium.gx.ImagePeer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;

/**
 * AwtEnv implements GxEnv
 * for leveraging into the AWT toolkit.
 */
public abstract class AwtEnv
  extends GxEnv
{

/////////////////////////////////////////////////////////////////
// GxEnv
/////////////////////////////////////////////////////////////////

  public static GxEnv get()
  {
    // The cast fails with a ClassCastException unless the installed environment is an AwtEnv, so
    // callers can rely on the AWT methods below.
    return (AwtEnv)GxEnv.get();
  }

/////////////////////////////////////////////////////////////////
// Native
/////////////////////////////////////////////////////////////////

  /**
   * Make the native graphics implementation.
   */
  public abstract Graphics makeGraphics(Graphics2D g);

  /**
   * Return a new image capable of being
   * used as the graphics for painting
   */
  public abstract Image makeBufferedImage(double w, double h);

/////////////////////////////////////////////////////////////////
// Peer Accessors
/////////////////////////////////////////////////////////////////

  public FontPeer makeFontPeer(BFont font)
  {
    return peer(font);
  }

  public ImagePeer makeImagePeer(BImage image)
  {
    return peer(image);
  }

/////////////////////////////////////////////////////////////////
// BImage support
/////////////////////////////////////////////////////////////////

  /**
   * Construct GIF or JPEG images.
   */
  public BImage makeImage(byte[] bits)
  {
    // use AWT to sync loading
    java.awt.Image jimg =  // JAVASE
      Toolkit.getDefaultToolkit().createImage(bits);
    // Bytes are decoded through AWT, which loads in the background, so this waits for loading
    // before wrapping the image.
    return makeImage(jimg, true);
  }

  /**
   * Wrap an existing AWT image as a BImage.
   */
  public BImage makeImage(java.awt.Image jimg, boolean sync)  // JAVASE
  {
    if (sync) ImageManager.sync(jimg);

    BImage bimg = BImage.make("new");
    ImagePeer peer = new AwtImagePeer(jimg);
    bimg.fw(202, peer, null, null, null);
    return bimg;
  }

  /**
   * Construct an apprpriate sized memory
   * buffer for painting
   */
  public BImage makeImage(double w, double h)
  {
    // Goes through the installed environment so the subclass chooses the buffered image type.
    AwtEnv gxEnv = (AwtEnv)get();
    java.awt.Image jimg = gxEnv.makeBufferedImage(w,h);  // JAVASE

    BImage bimg = BImage.make("new");  // JAVASE
    ImagePeer peer = new AwtImagePeer(jimg);
    bimg.fw(202, peer, null, null, null);
    return bimg;
  }

  /**
   * Support images with a disabled look
   */
  public BImage makeDisabled(BImage image)
  {
    AwtImagePeer inPeer = peer(image);
    java.awt.Image inImg = inPeer.image();  // JAVASE
    // With no underlying AWT image there is nothing to filter, so the original image is returned
    // unchanged.
    if (inImg == null) return image;

    java.awt.Image outImg = DisabledImageFactory.convert(inImg);
    BImage outImage = BImage.make("new");
    ImagePeer outPeer = new AwtImagePeer(outImg);
    outImage.fw(202, outPeer, null, null, null);
    return outImage;
  }

  /**
   * Support images with a highlighted look
   */
  public BImage makeHighlighted(BImage image)
  {
    AwtImagePeer inPeer = peer(image);
    java.awt.Image inImg = inPeer.image();  // JAVASE
    // Same rule as makeDisabled: no AWT image means the input is returned as is.
    if (inImg == null) return image;

    java.awt.Image outImg = HighlightedImageFactory.convert(inImg);
    BImage outImage = BImage.make("new");
    ImagePeer outPeer = new AwtImagePeer(outImg);
    outImage.fw(202, outPeer, null, null, null);
    return outImage;
  }

/////////////////////////////////////////////////////////////////
// Peer Accessors
/////////////////////////////////////////////////////////////////

  /**
   * Get/create AWT Color peer for BColor
   */
  public static Color peer(BColor color)  // JAVASE
  {
    // fw(201) reads the cached peer and fw(202) stores it, so each BColor builds its AWT Color at
    // most once.
    Color peer = (Color)color.fw(201, null, null, null, null);
    if (peer == null)
    {
      peer = makePeer(color);
      color.fw(202, peer, null, null, null);
    }
    return peer;
  }

  /**
   * Get/create peer for BFont.
   */
  public static AwtFontPeer peer(BFont font)
  {
    AwtFontPeer peer = (AwtFontPeer)font.fw(201, null, null, null, null);
    if (peer == null)
    {
      // Falls back to the font's own name when no valid substitute is found, so the AWT font is
      // always built with some name.
      String name = get().getValidFontName(font.getName());
      if (name == null)
      {
        name = font.getName();
      }
      peer = new AwtFontPeer(font, name);
      font.fw(202, peer, null, null, null);
    }
    return peer;
  }

  /**
   * Get/create peer for BImage.
   */
  public static AwtImagePeer peer(BImage image)  // JAVASE
  {
    AwtImagePeer peer = (AwtImagePeer)image.fw(201, null, null, null, null);
    if (peer == null)
    {
      // A peer is created lazily from fetched image data the first time an image is painted or
      // measured, then cached on the image.
      ImageData data = ImageManager.fetchImageData(image);
      peer = new AwtImagePeer(data);
      image.fw(202, peer, null, null, null);
    }
    return peer;
  }

/////////////////////////////////////////////////////////////////
// Colors
/////////////////////////////////////////////////////////////////

  private static final Color makePeer(BColor color)
  {
    // A null color maps to a fully transparent white instead of a color built from its RGB value.
    if (color.isNull())
      return TRANSPARENT;
    else
      return new Color(color.getRGB(), true);
  }

  public static Color TRANSPARENT = new Color(255, 255, 255, 0);  // JAVASE

}
