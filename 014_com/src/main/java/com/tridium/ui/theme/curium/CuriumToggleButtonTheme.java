/*
 * Adjusts Curium button painting for toggle buttons. A selected button with a null background is
 * filled with the auxiliary control color. The pressed offset is dropped only while the menu is
 * pressed on an unselected button.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.ToggleButtonTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Point;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BToggleButton;

public class CuriumToggleButtonTheme
  extends CuriumAbstractButtonTheme
  implements ToggleButtonTheme
{
  public Point getDepressedOffset(BAbstractButton w)
  {
    return ((w.isMenuPressed() && !((BToggleButton)w).isSelected()) ? noOffset : pressedOffset);
  }

  protected BBrush getBackground(BAbstractButton w, boolean enabled, boolean isSelected)
  {
    return (isSelected && w.getBackground().isNull())
      ? getControlAuxiliary()
      : super.getBackground(w, enabled, isSelected);
  }
}
