/*
 * Gives scroll panes zero insets and draws a one-pixel outline in the control foreground brush
 * around the widget's bounds.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.ScrollPaneTheme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;

public class PalladiumScrollPaneTheme
    extends PalladiumPaneTheme
    implements ScrollPaneTheme
{
  public BInsets getInsets()
  {
    return insets;
  }

  static final BInsets insets = BInsets.make(0,0,0,0);

  public void paintBorder(Graphics g,BWidget w)
  {
    double width = w.getWidth();
    double height = w.getHeight();

    g.setBrush(getControlForeground());
    // Using width-1 and height-1 keeps the right and bottom strokes inside the widget.
    g.strokeRect(0, 0, width-1, height-1);
  }
}
