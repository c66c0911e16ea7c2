/*
 * Picks which frame of a multi-frame image to show from the time elapsed since the first animate()
 * call, and reports whether a repaint is wanted. The frames, their delays, the total duration and
 * the loop count are package fields set before use; getAnimatedImage() returns the frame chosen by
 * the last animate().
 */
package com.tridium.gx.awt;

import javax.baja.sys.Clock;

/**
 * GifAnimator implmentation of the ImageAnimator interface
 */
class GifAnimator
  implements ImageAnimator
{
  GifAnimator() {initState();}
  
  public java.awt.Image getAnimatedImage()  // JAVASE
  {
    return frames[currentFrame].image;
  }
  
  public boolean animate()
  {    
    if (frames == null || frames.length == 1)
    {
      return false;
    }
    
    double age = Clock.ticks() - firstDrawnTicks;
    if (firstDrawnTicks == 0)
    {
      firstDrawnTicks = Clock.ticks();
      age = 0;
    }
    
    // determine which frame to use
    if (loopCount != 0 && Math.floor(age / duration) > loopCount)
    {
      // Once the elapsed loops exceed the loop count, the last frame stays showing; a loop count
      // of zero loops forever.
      currentFrame = frames.length - 1;
    }
    else
    {
      age = age % duration;
      // Subtracting earlier frames' delays leaves the time into the current frame; past its delay,
      // advance one frame with wrap. E.g. delays 100,100,100, current 1, age 250: 150 > 100, so
      // frame 2.
      for (int i = 0; i < currentFrame ;i++)
      {
        age -= frames[i].delay;
      }
      if (age > frames[currentFrame].delay || age < 0)
      {
        currentFrame = (currentFrame + 1) % frames.length;
      }
    }
    
    if (currentFrame != lastFrame)
    {
      lastFrame = currentFrame;
      lastFrameChange =  Clock.ticks();
      return true;
    }
    
    // the frame didn't change; still request a refresh shortly after
    // the last frame change, or if no frame change has happened yet
    boolean cacheMiss = false;
    // Without a frame change, a repaint is still requested within twice the animate delay (default
    // 100, from bajaui.animateDelay) of the last change, or before any change.
    if ( Clock.ticks() - lastFrameChange < animateDelay * 2 || lastFrameChange == 0)
    {
      cacheMiss = true;
    }
    
    return cacheMiss;
    
  }
  
  
  // ------------------------------------------------------------------------
  // implementation
  // ------------------------------------------------------------------------
  
  private final void initState() { lastFrameChange = 0; }

  // ------------------------------------------------------------------------
  // inner class
  // ------------------------------------------------------------------------
  
  static class Frame
  {
    java.awt.Image image;  // JAVASE
    int delay;
  }
  
  Frame[] frames;
  double loopCount;
  double duration;
  
  private int currentFrame;
  private int lastFrame;
  
  private long firstDrawnTicks;
  private long lastFrameChange;
  
  private static long animateDelay = 
    new Long (System.getProperty("bajaui.animateDelay", "100")).longValue();
}
