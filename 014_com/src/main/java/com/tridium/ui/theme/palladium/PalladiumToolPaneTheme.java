/*
 * Supplies tool pane headers with a bold font, a fixed white text brush, and a background that
 * switches from the control shadow to the selection background while the pane has focus.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.ToolPaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;

/**
 * PalladiumToolPaneTheme is the concrete Palladium ToolPaneTheme.
 */
public class PalladiumToolPaneTheme
  extends PalladiumPaneTheme
  implements ToolPaneTheme
{
  public BFont getHeaderFont(IStylable style, boolean hasFocus)
  {
    return getBoldText();
  }

  public BBrush getForeground(IStylable style, boolean hasFocus)
  {
    return textBrush;
  }
  
  public BBrush getBackground(IStylable style, boolean hasFocus)
  {
    if (hasFocus)
    {
      return getSelectionBackground();
    }
    else
    {
      return getControlShadow();
    }
  }
  
  /**
   * Built once at class load and shared by all instances; style and focus never change the text
   * color.
   */
  private static BBrush textBrush = BColor.white.toBrush();
}
