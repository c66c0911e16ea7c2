package com.tridium.eas.ui.chart;

/**
 * OverlayListener provides an event handler
 * for receiving modification events on an
 * overlay's state.
 *
 */
public interface OverlayListener
{

  /**
   * Callback when state modified.
   */
  public void overlayModified(Overlay overlay);

}
