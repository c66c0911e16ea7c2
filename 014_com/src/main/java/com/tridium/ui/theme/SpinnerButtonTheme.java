package com.tridium.ui.theme;

import javax.baja.gx.Graphics;
import javax.baja.gx.IPoint;
import javax.baja.ui.BAbstractButton;

/**
 * Paint hooks for SpinnerButton widgets; each theme (curium, custom, palladium) implements them.
 */
public interface SpinnerButtonTheme
    extends WidgetTheme
{
  double getSpinnerWidth();

  /**
   * Whether the up and down arrows sit one above the other.
   */
  boolean isStacked();

  IPoint getLabelOffset(BAbstractButton btn);

  /**
   * ub and db are the up and down buttons; up and down pass their state.
   */
  void paintArrows(Graphics g, BAbstractButton ub, BAbstractButton db, boolean up, boolean down);
}
