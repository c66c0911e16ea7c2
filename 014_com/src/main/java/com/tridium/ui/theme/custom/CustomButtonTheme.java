/*
 * Adds the default-button border to the shared button painting by overriding the hook that
 * paintBackground calls last. It expects the context to be a BButton and only draws anything when
 * that button is the default and is enabled.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.ButtonTheme;

import javax.baja.gx.Graphics;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;

public class CustomButtonTheme 
  extends CustomAbstractButtonTheme 
  implements ButtonTheme
{
  protected void paintDefaultBorder(Graphics g, BAbstractButton context, boolean isPressed)
  {
    BButton button = (BButton)context;
    boolean enabled = context.isEnabled();

    // A default button gets a double outline plus an inner bevel; the top-left bevel edge turns to
    // shadow while the button is pressed.
    if (button.isDefaultButton() && enabled)
    {
      double bx2 = context.getWidth();
      double by2 = context.getHeight();
      
      g.setBrush(getControlForeground(context));
      g.strokeRect( 0, 0, bx2 - 1, by2 - 1);
      g.strokeRect( 1, 1, bx2 - 3, by2 - 3);

      if (isPressed)
      {
        g.setBrush( getControlShadow(context) );
      }
      else
      {
        g.setBrush( getControlHighlight(context) );
      }
      g.strokeLine(2, 2, bx2 - 4, 2);
      g.strokeLine(2, 2, 2, by2 - 4);
      
      g.setBrush( getControlShadow(context) );
      g.strokeLine(bx2 - 3, 2, bx2 - 3, by2 - 3);
      g.strokeLine(2, by2 - 3, bx2 - 3, by2 - 3);
    }
  }
}
