/*
 * Paints a conventional button using the shared button chrome, and adds a default-button border on
 * top through the paintDefaultBorder hook.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.ButtonTheme;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;

/**
 * CuriumButtonTheme is used for rendering a conventional button.
 */
public class CuriumButtonTheme extends CuriumAbstractButtonTheme implements ButtonTheme
{
  public CuriumButtonTheme()
  {
  }

//////////////////////////////////////////////////////////////////////////
// Default Button
//////////////////////////////////////////////////////////////////////////

  protected void paintDefaultBorder(Graphics g, BAbstractButton button, boolean pressed)
  {
    // The cast assumes this theme is only given BButton instances. The double black frame and
    // inner bevel appear only on an enabled default button, and they cover the full button width,
    // including any menu strip.
    if (((BButton)button).isDefaultButton() && button.isEnabled())
    {
      double w = button.getWidth();
      double h = button.getHeight();

      g.setBrush(BColor.black);
      g.strokeRect(0, 0, w - 1, h - 1);
      g.strokeRect(1, 1, w - 3, h - 3);

      // A pressed default button swaps its inner top-left bevel to shadow to match the sunken face
      // beneath.
      if (pressed)
      {
        g.setBrush(getControlShadow());
      }
      else
      {
        g.setBrush(getControlHighlight());
      }
      g.strokeLine(2, 2, w - 4, 2);
      g.strokeLine(2, 2, 2, h - 4);

      g.setBrush(getControlShadow());
      g.strokeLine( w - 3, 2, w - 3, h - 3);
      g.strokeLine(2, h - 3, w - 3, h - 3);
    }
  }
}
