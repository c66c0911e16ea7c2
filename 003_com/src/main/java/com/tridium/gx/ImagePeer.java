package com.tridium.gx;

import javax.baja.gx.Graphics;

/**
 * ImagePeer is the environment's loaded form of a BImage.
 */
public interface ImagePeer
{
  /** Graphics to paint into the image, or null if it cannot be painted. */
  public Graphics getGraphics();
  public double getWidth();
  public double getHeight();

  /** Pixels in ARGB order, row by row. */
  public int[] getPixels();
  /**
   * Takes pixels in the same ARGB, row-by-row layout that getPixels returns.
   */
  public void setPixels(int[] pixels);

  public boolean isLoaded();
  /**
   * Can be true before isLoaded, since the width and height are known before the pixels arrive.
   */
  public boolean isDimensionsLoaded();
  /** Block until the width and height are known. */
  public void syncDimensions();
  /** Block until the image is completely loaded. */
  public void sync();

  /** Advance an animation; return true if the image should be repainted. */
  public boolean animate();
  public void dispose();
}
