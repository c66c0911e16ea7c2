package com.tridium.ui.theme;

import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.gx.IPoint;
import javax.baja.ui.BAbstractButton;

/**
 * Paint hooks for CheckBox widgets; each theme (curium, custom, palladium) implements them.
 */
public interface CheckBoxTheme
    extends ToggleButtonTheme
{
  BFont getTextFont();

  /**
   * Same signature as in AbstractButtonTheme, so a check box can place its label its own way.
   */
  IPoint getLabelOffset(BAbstractButton button);

  /**
   * Size of the box drawn beside the label.
   */
  int getCheckBoxSize();

  void paintBackground(Graphics g, BAbstractButton button);
}
