/*
 * Adds a black two-pixel frame with its own inner bevel for the default button, drawn only while
 * that button is enabled, on top of the shared button painting.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.ButtonTheme;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;

public class PalladiumButtonTheme
  extends PalladiumAbstractButtonTheme
  implements ButtonTheme
{
  protected void paintDefaultBorder(Graphics g, BAbstractButton button, boolean pressed)
  {
    // The cast means this theme must only paint BButton instances; any other button type throws
    // ClassCastException.
    if (((BButton)button).isDefaultButton() && button.isEnabled())
    {
      double width  = button.getWidth();
      double height = button.getHeight();

      // draw default border
      g.setBrush(BColor.black);

      // bounds
      g.strokeRect(0, 0, width - 1, height - 1);
      // The second rectangle sits one pixel inside the first, making the black outline two pixels
      // thick, so the bevel below starts at 2.
      g.strokeRect(1, 1, width - 3, height - 3);

      // top and left highlight
      if (pressed)
        g.setBrush(getControlShadow()); // pressed
      else
        g.setBrush(getControlHighlight()); // unpressed

      g.strokeLine(2, 2, width - 4, 2);
      g.strokeLine(2, 2, 2, height - 4);

      // bottom and right shadow
      g.setBrush(getControlShadow());

      g.strokeLine(width - 3, 2, width - 3, height - 3);
      g.strokeLine(   2, height - 3, width - 3, height - 3);
    }
  }
}
