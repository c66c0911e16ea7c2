package com.tridium.gx.awt;

import com.tridium.gx.GxEnv;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.baja.file.BIFile;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;

/**
 * ImageData holds the loaded AWT image of a BImage (or of a
 * memory image) together with what ImageManager needs to cache,
 * reload and trim it.
 */
public class ImageData
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Wrap an image; a non-null image counts as loaded,
   * null leaves the data to be loaded by ImageManager.
   */
  public ImageData(Image image)  // JAVASE
  {
    this.image = image;
    // A null image starts unloaded and becomes loaded only through loaded().
    this.loaded = image != null;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The base (first frame) image, or null if not loaded. */
  public Image getImage() { return image; }

  /** The frame to paint now: the animator's frame if animated. */
  public Image getAnimatedImage()
  {
    if (animator != null) return animator.getAnimatedImage();
    return image;
  }

  /** Step the animation; return true if a repaint is wanted. */
  public boolean animate()
  {
    return animator != null && animator.animate();
  }

  public double getWidth()
  {
    if (image == null) return 0;
    int w = image.getWidth(null);
    // AWT returns -1 while the width is unknown, and that is reported as 0.
    return w < 0 ? 0 : w;
  }

  public double getHeight()
  {
    if (image == null) return 0;
    int h = image.getHeight(null);
    return h < 0 ? 0 : h;
  }

  /**
   * Graphics to paint into a memory image; null for
   * images decoded from files.
   */
  public Graphics getGraphics()
  {
    // Only a BufferedImage can be painted into, so decoded or toolkit images give null.
    if (!(image instanceof BufferedImage)) return null;
    Graphics2D g = ((BufferedImage)image).createGraphics();
    return ((AwtEnv)AwtEnv.get()).makeGraphics(g);
  }

  public void dispose()
  {
    if (image != null) image.flush();
  }

////////////////////////////////////////////////////////////////
// Cache support
////////////////////////////////////////////////////////////////

  /** Remember the file the image came from, for modification checks. */
  void setFile(BIFile file, int size)
  {
    this.file = file;
    // The modification time is recorded when setFile is called and is what later checks compare
    // against.
    this.fileTime = file.getLastModified();
    this.fileSize = size;
  }

  /** True if the file this image was read from changed since. */
  boolean hasFileBeenModified()
  {
    // Data with no file, or with no recorded time, never counts as modified.
    if (file == null || fileTime == null) return false;
    BAbsTime now = file.getLastModified();
    // A file that now reports no modification time also counts as unmodified.
    return now != null && !now.equals(fileTime);
  }

  /** True if this loaded item was unused for longer than the trim age. */
  boolean trim(long now)
  {
    // Unloaded data is never trimmed; now must be on the same clock as lastUsedTicks.
    return loaded && now - lastUsedTicks > ImageManager.TRIM_AGE;
  }

  /** Mark loaded, wake those waiting in sync and ask for a repaint if wanted. */
  void loaded()
  {
    // The flag is set and notifyAll runs under the monitor, so sync waiters cannot miss the
    // wake-up. The repaint request happens outside the lock.
    synchronized (this)
    {
      loaded = true;
      notifyAll();
    }
    if (repaintOnLoad) GxEnv.get().repaintAll();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  Image image;                 // JAVASE
  ImageAnimator animator;
  /**
   * Volatile because it is read without holding the lock.
   */
  volatile boolean loaded;
  public boolean repaintOnLoad;
  BOrdList ordList;
  String cacheKey;
  long lastUsedTicks;
  BTransform.Scale scale;
  int fileSize;
  BIFile file;
  BAbsTime fileTime;
}
