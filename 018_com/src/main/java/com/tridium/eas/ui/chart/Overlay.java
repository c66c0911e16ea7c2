package com.tridium.eas.ui.chart;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Overlay is base class for overlay annotations.
 * Overlays are used to add content to the chart
 * outside of the actual data series.  An example
 * might be to draw a reference line or rectangle.
 *
 */
public abstract class Overlay
{

  /**
   * Paint this overlay onto the graphics context.
   * Only the portion of the graphics context inside
   * the pixel rect of the chart is available.
   *
   * width and height define the rectangular pixel
   * region available for painting. trans provides
   * a helper class to translate values into pixels
   * for the x and y axes.  Any portion of content
   * which reaches outside of the pixel range will
   * be clipped when drawn.
   *
   * @param g to paint onto, this is clipped to the
   *          rectangular bounds defined by the width
   *          and height.
   * @param width rectangular pixel width of the paint
   *          area, the origin of the graphics context
   *          is the upper left corner.
   * @param height rectangular pixel height of the paint
   *          area, the origin of the graphics context
   *          is the upper left corner.
   * @param trans maps values along the x and y axes into
   *          a pixel coordinate of the graphics context.
   */
  public abstract void paint(Graphics g, int width, int height, ValueToPixel trans);

  /**
   * Add an OverlayListener to this overlay.
   */
  public final void addListener(OverlayListener l)
  {
    // The list is created only when the first listener is added, so overlays without listeners
    // carry no list.
    if (listeners == null) listeners = new ArrayList(2);
    listeners.add(l);
  }

  /**
   * Remove an OverlayListener from this overlay.
   */
  public final void removeListener(OverlayListener l)
  {
    // Removing before any add is a no-op.
    if (listeners == null) return;
    listeners.remove(l);
  }

  /**
   * Fire an modified event to all my listeners.
   */
  protected final void fireModified()
  {
    if (listeners == null) return;
    Iterator it = listeners.iterator();
    // Listeners run in the order they were added; a listener that adds or removes listeners during
    // this loop makes the iterator throw ConcurrentModificationException.
    while(it.hasNext())
      ((OverlayListener)it.next()).overlayModified(this);
  }

  /**
   * Get the visibility of this overlay.
   */
  public boolean isVisible()
  {
    return visible;
  }

  /**
   * Set the visibility of this overlay.
   */
  public void setVisible(boolean visible)
  {
    this.visible = visible;
    // Every call fires an event, even when the visibility does not change.
    fireModified();
  }

  private boolean visible = true;
  private ArrayList listeners;

}
