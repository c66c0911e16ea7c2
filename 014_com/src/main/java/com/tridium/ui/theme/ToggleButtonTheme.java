package com.tridium.ui.theme;

import javax.baja.gx.Point;
import javax.baja.ui.BAbstractButton;

/**
 * Paint hooks for ToggleButton widgets; each theme (curium, custom, palladium) implements them.
 */
public interface ToggleButtonTheme
    extends AbstractButtonTheme
{
  /**
   * Offset applied to button b's content while it is depressed.
   */
  Point getDepressedOffset(BAbstractButton b);
}
