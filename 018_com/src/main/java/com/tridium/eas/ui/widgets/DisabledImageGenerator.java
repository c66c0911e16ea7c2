/*
 * Produces a grayed copy of an image and waits until it is ready. toDisabledImage passes the
 * source through a brightening GrayFilter, starts loading the result with this object as observer,
 * and blocks until imageUpdate reports a known width and height and notifies. getImage returns the
 * last result.
 */
package com.tridium.eas.ui.widgets;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;

import javax.swing.GrayFilter;

/*****************************************************************************************
 * Use an instance of this class to generate disabled versions
 * of labels, tab names, etc.
 *****************************************************************************************/
public class DisabledImageGenerator
   extends Canvas implements ImageObserver
{
   public DisabledImageGenerator()
   {
      this((Image)null);
   }

   public DisabledImageGenerator(Image source)
   {
      // The true flag brightens the grays, and 50 is the gray percentage.
      filter = new GrayFilter(true, 50);
      if (source != null)
         toDisabledImage(source);
   }

   public Image getImage()
   {
      return disabledImage;
   }

   public synchronized Image toDisabledImage(Image source)
   {
      disabledImage = createImage(new FilteredImageSource(source.getSource(), filter));
      prepareImage(disabledImage, this);
      imageComplete = false;
      try
      {
         synchronized(this)
         {
            while (!imageComplete)
            {
               // wait() releases this object's monitor, which lets imageUpdate enter its
               // synchronized block and set the flag.
               wait();
            }
         }
      }
      catch (InterruptedException e)
      {
      }
      // If the wait is interrupted, the image is returned whether or not loading has finished.
      return disabledImage;
   }

   public boolean imageUpdate(Image img, int infoflags,
                              int x, int y, int w, int h)
   {
      if (img == disabledImage &&
          (w != -1) && (h != -1))
      {
         synchronized(this)
         {
            imageComplete = true;
            notifyAll();
         }
      }
      // Returning true keeps this observer registered for further updates.
      return true;
   }

   private GrayFilter filter;
   private Image disabledImage;
   private boolean imageComplete = false;
}
