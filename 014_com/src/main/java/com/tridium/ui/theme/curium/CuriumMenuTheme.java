/*
 * Paints a popup menu as a bordered, raised panel and reports the content insets and frame
 * opacity. The 3-pixel insets on every side keep content clear of the border and bevel lines drawn
 * at the panel's edges.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.MenuTheme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BMenu;

/**
 * CuriumMenuTheme
 *
 */
public class CuriumMenuTheme extends CuriumWidgetTheme implements MenuTheme
{

////////////////////////////////////////////////////////////////////////////
// MenuTheme
////////////////////////////////////////////////////////////////////////////

  public BInsets getInsets()
  {
    return insets;
  }

  public void paintBackground(Graphics g, BMenu m)
  {
    // Draws a one-pixel outline, fills the inside, then adds highlight along the top and left and
    // shadow along the right and bottom. This gives a raised bevel occupying the outer two pixels.
    g.setBrush(getControlForeground());
    g.strokeRect(0, 0, m.getWidth() - 1, m.getHeight() - 1);

    g.setBrush(getControlBackground());
    g.fillRect(1, 1, m.getWidth() - 2, m.getHeight() - 2);

    g.setBrush(getControlHighlight());
    g.strokeLine(1, 1, m.getWidth() - 3, 1);
    g.strokeLine(1, 1, 1, m.getHeight() - 3);

    g.setBrush(getControlShadow());
    g.strokeLine(m.getWidth() - 2, 1, m.getWidth() - 2, m.getHeight() - 2);
    g.strokeLine(1, m.getHeight() - 2, m.getWidth() - 2, m.getHeight() - 2);
  }

  public float getFrameOpacity()
  {
    // A value of 1.0 makes the menu frame fully opaque.
    return 1.0f;
  }

  static BInsets insets = BInsets.make(3, 3, 3, 3);
}
