package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.ToggleButtonTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Point;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BToggleButton;

/**
 * CustomToggleButtonTheme
 */
public class CustomToggleButtonTheme
  extends CustomAbstractButtonTheme
    implements ToggleButtonTheme
{
////////////////////////////////////////////////////////////////
// Behavior
////////////////////////////////////////////////////////////////

  /**
   * Return the offset for the pressed state.
   * This is the amount to offset the normal contents in the
   * X and Y direction when the button is pressed down.
   */
  public Point getDepressedOffset(BAbstractButton c)
  {
    // While the menu is pressed on an unselected toggle button, the contents stay put; otherwise
    // they shift by pressedOffset.
    if (c.isMenuPressed() && !((BToggleButton)c).isSelected())
      return noOffset;
    return pressedOffset;
  }

////////////////////////////////////////////////////////////////
// Paint Helpers
////////////////////////////////////////////////////////////////

  /**
   * Get the button background color.
   * Uses the selection background when pressed and no
   * explicit background is set.
   */
  protected BBrush getBackground(BAbstractButton c, boolean over, boolean pressed)
  {
    // An explicit background set on the button always beats the selection color.
    if (pressed && c.getBackground().isNull())
      return getSelectionBackground(c);
    return super.getBackground(c, over, pressed);
  }

}
