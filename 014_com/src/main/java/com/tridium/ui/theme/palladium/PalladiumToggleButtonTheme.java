package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.ToggleButtonTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Point;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BToggleButton;

/**
 * PalladiumToggleButtonTheme is the PalladiumTheme implementation of a ToggleButtonTheme.
 */
public class PalladiumToggleButtonTheme 
  extends PalladiumAbstractButtonTheme
  implements ToggleButtonTheme
{
  /** 
   * Returns the label's formatting offset.  No offset is used while the
   * menu is pressed on an unselected toggle button, otherwise the pressed
   * offset is used.
   */ 
  public Point getDepressedOffset(BAbstractButton b) 
  { 
    // No offset is used only while the menu is pressed on an unselected button; a selected button
    // always shows the pressed offset.
    return b.isMenuPressed() && !((BToggleButton)b).isSelected() ? noOffset : pressedOffset; 
  } 
  

  protected BBrush getBackground(BAbstractButton b, boolean openPopup, boolean inside)
  {
    // The auxiliary colour replaces only a null background while the pointer is inside; explicit
    // backgrounds defer to the superclass.
    if (inside)
    {
      if (b.getBackground().isNull())
        return getControlAuxiliary();
    }

    return super.getBackground(b, openPopup, inside);
  }
}
