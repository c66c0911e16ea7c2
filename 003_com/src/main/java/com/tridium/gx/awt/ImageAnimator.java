package com.tridium.gx.awt;

/**
 * ImageAnimator steps an image with several frames
 * (such as an animated GIF) through time.
 */
public interface ImageAnimator
{
  /** The frame to paint now. */
  public java.awt.Image getAnimatedImage();  // JAVASE

  /** Move to the frame due now; return true if a repaint is wanted. */
  public boolean animate();
}
