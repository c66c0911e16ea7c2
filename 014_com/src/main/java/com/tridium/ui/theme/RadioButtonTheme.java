package com.tridium.ui.theme;

import javax.baja.gx.Graphics;
import javax.baja.gx.IPoint;
import javax.baja.ui.BAbstractButton;

/**
 * Paint hooks for RadioButton widgets; each theme (curium, custom, palladium) implements them.
 */
public interface RadioButtonTheme
    extends ToggleButtonTheme
{
  /**
   * Same signature as in AbstractButtonTheme, so a radio button can place its label its own way.
   */
  IPoint getLabelOffset(BAbstractButton button);

  void paintBackground(Graphics g, BAbstractButton button);
}
