package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.ui.style.IStylable;

/**
 * Paint hooks for ProgressBar widgets; each theme (curium, custom, palladium) implements them.
 */
public interface ProgressBarTheme
    extends WidgetTheme
{
  BBrush getWindowForeground();

  /**
   * This overload reads the brush through the given stylable's style.
   */
  BBrush getWindowForeground(IStylable stylable);
}
