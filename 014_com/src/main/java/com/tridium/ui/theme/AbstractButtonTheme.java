package com.tridium.ui.theme;

import javax.baja.gx.Graphics;
import javax.baja.gx.IInsets;
import javax.baja.gx.IPoint;
import javax.baja.ui.BAbstractButton;

/**
 * Paint hooks for AbstractButton widgets; each theme (curium, custom, palladium) implements them.
 */
public interface AbstractButtonTheme
    extends LabelTheme
{
  /**
   * Space kept between the button's edge and its label.
   */
  IInsets getPadding(BAbstractButton indicator);

  IPoint getLabelOffset(BAbstractButton button);

  double getMenuWidth();

  void paintBackground(Graphics g, BAbstractButton button);
}
