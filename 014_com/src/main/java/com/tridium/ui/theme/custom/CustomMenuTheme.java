/*
 * Paints popup menu frames as an outlined, bevelled box, and supplies their insets and frame
 * opacity. The insets are registered under the "menu" node with fallback "3".
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.MenuTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BMenu;

public class CustomMenuTheme
    extends CustomWidgetTheme
    implements MenuTheme
{
  String getNSSSelector() { return "menu"; }

  public BInsets getInsets() { return insets; }
  public void setInsets(BInsets v) { insets = v; }

  public void paintBackground(Graphics g, BMenu menu)
  {
    // The one-pixel outline sits at the outer edge, the fill starts inside it, and the bevel lines
    // lie on the first inner row and column.
    g.setBrush(getControlForeground(menu));
    g.strokeRect(0, 0, menu.getWidth()-1, menu.getHeight()-1);

    g.setBrush(getControlBackground(menu));
    g.fillRect(1, 1, menu.getWidth()-2, menu.getHeight()-2);

    g.setBrush(getControlHighlight(menu));
    g.strokeLine(1, 1, menu.getWidth()-3, 1);
    g.strokeLine(1, 1, 1, menu.getHeight()-3);

    g.setBrush(getControlShadow(menu));
    g.strokeLine(menu.getWidth()-2, 1, menu.getWidth()-2, menu.getHeight()-2);
    g.strokeLine(1, menu.getHeight()-2, menu.getWidth()-2, menu.getHeight()-2);
  }

  public float getFrameOpacity()
  {
    // A missing "menu opacity" value gives full opacity, 1.0. A non-numeric string makes
    // Float.parseFloat throw NumberFormatException, and a non-String value fails the cast.
    String opacityStr = (String)getNSS().select("menu opacity");
    if (opacityStr != null)
    {
      return Float.parseFloat(opacityStr);
    }
    else
    {
      return 1.0f;
    }
  }

  private BInsets insets;

  public CustomMenuTheme() 
  {
    NSS nss = getNSS().selectNode("menu");
    regFallbackValue(nss, "insets", "padding", "3");
  }
}
