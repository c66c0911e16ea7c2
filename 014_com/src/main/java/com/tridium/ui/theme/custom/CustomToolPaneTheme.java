/*
 * Gives the tool-pane header font and colors under the 'pane tool-pane' selector, switching to the
 * header selection colors when popup is true.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.ToolPaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;

/**
 * CustomToolPaneTheme
 */
public class CustomToolPaneTheme
  extends CustomPaneTheme
  implements ToolPaneTheme
{
////////////////////////////////////////////////////////////////
// Get/Set
////////////////////////////////////////////////////////////////

  /** Return NSS CSS identifer. */
  String getNSSSelector()
  {
    return "pane tool-pane";
  }

////////////////////////////////////////////////////////////////
// Behavior
////////////////////////////////////////////////////////////////

  public BFont getHeaderFont(IStylable style, boolean popup)
  {
    // The popup flag does not change the font.
    return (BFont)select(style, "header font");
  }

  public BBrush getBackground(IStylable style, boolean popup)
  {
    return popup ?
      (BBrush)select(style, "header selection-background-color") :
      (BBrush)select(style, "header background-color");
  }

  public BBrush getForeground(IStylable style, boolean popup)
  {
    // Unlike getBackground, these lookups do not pass the stylable, so style has no effect on the
    // foreground.
    return popup ?
      (BBrush)select("header selection-color") :
      (BBrush)select("header color");
  }

}
