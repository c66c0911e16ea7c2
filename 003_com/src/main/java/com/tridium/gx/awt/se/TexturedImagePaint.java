/*
 * Paints an image brush as a repeating texture once the image has loaded, and as fully transparent
 * until then.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.awt.AwtEnv;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

import javax.baja.gx.BBrush;

/**
 * A TexturedImagePaint displays images by using AWT TexturePaint.
 */
class TexturedImagePaint extends AwtImagePaint
{

  TexturedImagePaint(BBrush.Image paint)
  {
    super(paint);
  }

  void finishLoading()
  {
    // The texture is anchored at the user-space origin with the buffer's size, so tiles repeat
    // every bufW by bufH units.
    this.texturePaint = new TexturePaint(buffer, new Rectangle(0, 0, bufW, bufH));
  }

  public PaintContext createContext(ColorModel model,
                                    Rectangle deviceBounds,
                                    Rectangle2D userBounds,
                                    AffineTransform toDeviceSpace,
                                    RenderingHints hints)
  {
    // Only the context that matches the load state at this call is refreshed; the other keeps
    // whatever an earlier call left.
    if ( isLoaded() )
     textureContext = texturePaint.createContext(model,
                                     deviceBounds,
                                     userBounds,
                                     toDeviceSpace,
                                     hints);
    else
     unloadedContext = AwtEnv.TRANSPARENT.createContext(model,
                                     deviceBounds,
                                     userBounds,
                                     toDeviceSpace,
                                     hints);

    return this;
  }

  public Raster getRaster( int x, int y, int w, int h )
  {
      // If the image finished loading after createContext and no texture context exists yet, the
      // transparent context serves this raster.
      if ( isLoaded() && textureContext != null)
      {
        return textureContext.getRaster(x, y, w ,h);
      }
      else
        return unloadedContext.getRaster(x, y, w, h);
  }

  PaintContext textureContext;
  TexturePaint texturePaint;  
}
