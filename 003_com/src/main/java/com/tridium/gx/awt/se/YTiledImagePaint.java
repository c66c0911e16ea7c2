package com.tridium.gx.awt.se;

import java.awt.Rectangle;
import java.awt.image.Raster;

import javax.baja.gx.BBrush;

class YTiledImagePaint extends UntexturedImagePaint
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  YTiledImagePaint(BBrush.Image brush)
  {
    super(brush);
  }

////////////////////////////////////////////////////////////////
// Image
////////////////////////////////////////////////////////////////

  public Raster getRaster(int px, int py, int pw, int ph)
  {                           
    if (!isLoaded()) return unloadedContext.getRaster(px, py, pw, ph);

    int dy = (int)trans.getTranslateY();
    // Bottom edge of the tiled column: the translated y plus the image height. Tiles are stepped
    // down until one starts at or beyond this.
    int dy2 = (int)(userBounds.getHeight()) + dy;

    // Only the horizontal position is aligned. Tiling begins at the translated y.
    bufRect = new Rectangle((int)(trans.getTranslateX() + halign(userBounds.getWidth())),
                            (int)trans.getTranslateY(),
                            bufW, bufH);

    initData(pw, ph);

    // The request lies wholly left or right of the single column of tiles, so the blank raster is
    // returned.
    if (px + pw < bufRect.x)
    {
      return blankRaster;
    }
    else if (px > bufRect.x + bufRect.width)
    {
      return blankRaster;
    }

    // Clears the scratch raster so gaps between partly covering tiles stay blank.
    dataRaster.setDataElements(0, 0, blankRaster);

    Rectangle clipRect = new Rectangle(bufRect);

    do
    {
      // calculate the x and y coordinates of the UserSpace piture
      // that will actually appear in this tile.
      int bx = px - clipRect.x;
      int by = py - clipRect.y;

      // does our dataRaster rectangle get entirely filled by a single bufRect ?
      if (clipRect.contains(px, py, pw, ph))
      {
        // One tile covers the whole request, so a child of the tile buffer is returned without
        // copying.
        return bufRaster.createChild(bx, by, pw, ph, bx, by, null);
      }

      // are there any pixels from this tile that are used ?
      if (clipRect.intersects(px, py, pw, ph))
      {
        loadPixels(bx, by, pw, ph, clipRect, bufRaster, dataRaster);
      }
      // clipRect = UserSpace coords, dataRaster = Java2d coords

      // move to the next tile
      clipRect.y += clipRect.height;
    }
    while (clipRect.y < dy2);

    return dataRaster;
  }


}
