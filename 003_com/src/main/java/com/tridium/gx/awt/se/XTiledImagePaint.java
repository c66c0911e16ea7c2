package com.tridium.gx.awt.se;

import java.awt.Rectangle;
import java.awt.image.Raster;

import javax.baja.gx.BBrush;

class XTiledImagePaint extends UntexturedImagePaint
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  XTiledImagePaint(BBrush.Image brush)
  {
    super(brush);
  }

////////////////////////////////////////////////////////////////
// Image
////////////////////////////////////////////////////////////////

  public Raster getRaster(int px, int py, int pw, int ph)
  {
    if (!isLoaded()) return unloadedContext.getRaster(px, py, pw, ph);

    // Right edge of the tiled row: the image width plus the x translation. Tiles are stepped
    // across until a tile starts at or beyond this.
    int dx2 = (int)(userBounds.getWidth()) + (int)(trans.getTranslateX());

    // Only the vertical position is aligned. Tiling begins at the translated x, so the first
    // tile's left edge sits on the translation.
    bufRect = new Rectangle((int)trans.getTranslateX(),
                            (int)(trans.getTranslateY() + valign(userBounds.getHeight())),
                            bufW, bufH);

    initData(pw, ph);

    // The request lies wholly above or below the single row of tiles, so the blank raster is
    // returned without copying any pixels.
    if (py + ph < bufRect.y)
    {
      return blankRaster;
    }
    else if (py > bufRect.y + bufRect.height)
    {
      return blankRaster;
    }

    // Clears the scratch raster first, so pixels that no tile covers stay blank.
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
        // Fast path: one tile covers the whole request, so a child view of the tile buffer is
        // returned and no copy is made.
        return bufRaster.createChild(bx, by, pw, ph, bx, by, null);
      }

      // are there any pixels from this tile that are used ?
      if (clipRect.intersects(px, py, pw, ph))
      {
        loadPixels(bx, by, pw, ph, clipRect, bufRaster, dataRaster);
      }
      // clipRect = UserSpace coords, dataRaster = Java2d coords

      // move to the next tile
      clipRect.x += clipRect.width;
    }
    while (clipRect.x < dx2);

    return dataRaster;
  }

}
