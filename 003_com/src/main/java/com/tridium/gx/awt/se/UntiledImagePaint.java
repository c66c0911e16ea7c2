/*
 * Paints an image once, placed by the brush's alignment, and leaves everything else transparent;
 * it is also transparent until the image loads.
 */
package com.tridium.gx.awt.se;

import java.awt.Rectangle;
import java.awt.image.Raster;

import javax.baja.gx.BBrush;

/**
 * An UntiledImagePaint displays an image once using halign and valign
 * properties.
 */
class UntiledImagePaint extends UntexturedImagePaint
{

  UntiledImagePaint(BBrush.Image paint)
  {
    super(paint);
  }

  public Raster getRaster( int x, int y, int w, int h )
  {
      if ( isLoaded() )
      {
        // The image rectangle uses only the transform's translation plus the alignment offset:
        // translateX 100, width 300 and a centered image 100 wide give x = 200.
        bufRect = new Rectangle((int)(trans.getTranslateX() + halign(userBounds.getWidth())),
                                (int)(trans.getTranslateY() + valign(userBounds.getHeight())),
                                bufW, bufH);

        initData(w, h);

        // position of x,y relative to the buffer raster
        int buffX = x - bufRect.x;
        int buffY = y - bufRect.y;

        // Fully covered tiles share the buffer's pixels through a child raster. Partly covered
        // tiles copy the overlap onto a raster reset from the blank one. All other tiles get the
        // blank raster.
        if ( bufRect.contains(x, y, w, h) )
          return bufRaster.createChild(buffX, buffY,
                                       w, h,
                                       buffX, buffY, null);
        else if ( bufRect.intersects(x, y, w, h) )
        {
          dataRaster.setDataElements(0, 0, blankRaster);
          loadPixels(buffX, buffY, w, h, bufRect, bufRaster, dataRaster);
          return dataRaster;
        }
        else // we're off to the side
          return blankRaster;
      }
      else
        return unloadedContext.getRaster(x, y, w, h);
  }
}
