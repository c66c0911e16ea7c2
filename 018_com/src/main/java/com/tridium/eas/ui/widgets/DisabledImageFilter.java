package com.tridium.eas.ui.widgets;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/*****************************************************************************************
 * Disabled Image Filter.
 *****************************************************************************************/
class DisabledImageFilter
   extends RGBImageFilter
{
   public DisabledImageFilter()
   {
      // Index color models are turned off so that filterRGB receives every pixel's real x and y,
      // which the shadow lookup needs.
      canFilterIndexColorModel = false;
   }

   public void setDimensions(int w, int h)
   {
      super.setDimensions(w, h);
      // The array is indexed [x][y] to match the coordinates passed to filterRGB.
      pixels = new int[w][h];
      width = w;
      height = h;
   }

   /*************************************************************************************
    * Returns : Pixel in the location(x, y).<br>
    * Uses    : This method is in charge of the transformation of all the pixels.
    *************************************************************************************/
   public int filterRGB(int x, int y, int rgb)
   {
      int filteredRGB;
      int alpha = (rgb >> 24) & 0xff;
      // A pure black pixel of any alpha becomes the outline color.
      if ((rgb & 0xffffff) == 0)
         filteredRGB = OUTLINE_COLOR;
      else if (x > 0 && y > 0 && pixels[x-1][y-1] == OUTLINE_COLOR)
         filteredRGB = SHADOW_COLOR;
      else
         filteredRGB = 0xffffff;
      // A pixel whose upper-left neighbor is an outline becomes the shadow color. This works only
      // if that neighbor was filtered earlier.
      pixels[x][y] = filteredRGB; // save for reference by next pixels
      return filteredRGB;
   }


   protected int[][] pixels;
   protected int width;
   protected int height;

   // Outline and shadow colors.
   protected final static int OUTLINE_COLOR = Color.gray.getRGB();
   protected final static int SHADOW_COLOR = Color.white.getRGB();

}
