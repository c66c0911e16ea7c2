/*
 * Supplies the metrics, fonts, brushes and paint routines that menu items are drawn with:
 * hover-aware background fill, embossed disabled text, a right-pointing submenu arrow, and the
 * check and radio marks. The check and radio marks are positioned from the shared static insets.
 * Those insets, and the text and accelerator fonts, are fixed once by the static initializer at
 * class load. The insets take their vertical padding from the menu font's height.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.MenuItemTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BCheckBoxMenuItem;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BRadioButtonMenuItem;
import javax.baja.ui.util.UiLexicon;

/**
 * CuriumMenuItemTheme
 *
 */
public class CuriumMenuItemTheme extends CuriumWidgetTheme implements MenuItemTheme
{

////////////////////////////////////////////////////////////////////////////
// MenuItemTheme
////////////////////////////////////////////////////////////////////////////

  public BInsets getInsets()
  {
    return insets;
  }

  public double getIconIndent()
  {
    return 2;
  }

  public BFont getTextFont()
  {
    return textFont;
  }

  public BBrush getTextBrush()
  {
    return getControlForeground();
  }

  public BFont getAcceleratorFont()
  {
    return acceleratorFont;
  }

  public BBrush getAcceleratorBrush()
  {
    return acceleratorBrush;
  }



//////////////////////////////////////////////////////////////////////////
// Theme helpers
//////////////////////////////////////////////////////////////////////////

  public void paintDisabledText(Graphics g, String text, double x, double y)
  {
    // Draws the string twice for an etched look: first in the highlight brush one pixel right and
    // down, then in the shadow brush at the given point, so the highlight shows only along the
    // lower-right edge.
    g.setBrush(getControlHighlight());
    g.drawString(text, x + 1, y + 1);
    g.setBrush(getControlShadow());
    g.drawString(text, x, y);
  }

  public void paintBackground(Graphics g, BMenuItem m, boolean isMouseOver)
  {
    // Hovered items take the selection background; all others take the plain control background,
    // filling the whole item.
    if (isMouseOver)
    {
      g.setBrush(getSelectionBackground());
    }
    else
    {
      g.setBrush(getControlBackground());
    }

    g.fillRect(0, 0, m.getWidth(), m.getHeight());
  }

  public void paintSubMenuArrow(Graphics g, BMenuItem m, boolean isMouseOver)
  {
    // The arrow's tip sits 4 pixels in from the right edge at the item's vertical middle.
    double x = m.getWidth();
    double y = m.getHeight() / 2;

    x -= 4;

    if (m.getEnabled())
    {
      if (isMouseOver)
      {
        g.setBrush(getSelectionForeground());
      }
      else
      {
        g.setBrush(getControlForeground());
      }
    }
    else
    {
      g.setBrush(getTextDisabled());
    }

    // Five vertical strokes, each one pixel further left and two pixels taller (0, 2, 4, 6, 8),
    // form a right-pointing triangle; for an item 20 high the tip is at y 10 and the base column
    // spans y 6 to 14.
    g.strokeLine(x, y, x, y + 0);
    g.strokeLine(--x, y - 1, x, y + 1);
    g.strokeLine(--x, y - 2, x, y + 2);
    g.strokeLine(--x, y - 3, x, y + 3);
    g.strokeLine(--x, y - 4, x, y + 4);
    --x;
  }

  public void paintCheckBox(Graphics g, BCheckBoxMenuItem cbMenuItem, boolean isMouseOver)
  {
    // Only a selected item gets a mark; an unselected one paints nothing here.
    boolean isOn = cbMenuItem.getSelected();
    if (isOn)
    {
      double y = cbMenuItem.getHeight();
      // The tick starts 4 pixels left of the middle of the left inset and 2 pixels below the
      // item's vertical middle.
      double x = insets.left / 2 - 4;
      y = y/2 + 2;
      if (cbMenuItem.getEnabled())
        g.setBrush(getControlForeground());
      else g.setBrush(getControlShadow());
      // Overlapping diagonal strokes, each offset by one pixel, build a thickened check whose low
      // point lies about two pixels right of x.
      g.strokeLine(x, y, x + 1, y - 1);
      g.strokeLine(x + 1, y + 1, x + 6, y -4);
      g.strokeLine(x + 2, y + 2, x + 7, y -3);

      g.strokeLine(x + 1, y, x + 2, y +1);
      g.strokeLine(x + 2, y + 1, x + 6, y -3);
    }
  }

  public void paintRadioBox(Graphics g, BRadioButtonMenuItem m, boolean isMouseOver)
  {
    boolean isOn = m.getSelected();
    if (isOn)
    {
      // A 4 by 4 diamond is centred on the middle of the left inset and set one pixel below the
      // item's vertical middle.
      double dotWidth = 4;
      double dotHeight = 4;

      double x = insets.left / 2 - dotWidth / 2;
      double y = m.getHeight() / 2 - dotHeight/2 + 1;

      if (m.getEnabled())
        g.setBrush(getControlForeground());
      else g.setBrush(getControlShadow());

      // Three parallel diagonals stepped one pixel down and right, with two strokes in between,
      // fill the diamond solid.
      g.strokeLine(x, y + dotHeight /2, x + dotWidth / 2, y);
      g.strokeLine(x + 1, y + dotHeight /2 + 1, x + dotWidth / 2 + 1, y + 1);
      g.strokeLine(x + 2, y + dotHeight /2 + 2, x + dotWidth / 2 + 2, y + 2);

      g.strokeLine(x + 1, y + dotHeight /2, x + dotWidth / 2, y + 1);
      g.strokeLine(x + 2, y + dotHeight /2 + 1, x + dotWidth / 2 + 1, y + 2);

    }
  }

//////////////////////////////////////////////////////////////////////////
// Attribute
//////////////////////////////////////////////////////////////////////////

  static BInsets insets = null;

  /**
   * Both fonts are assigned by the static initializer below before any instance can use them.
   */
  static BFont textFont = null;
  static BFont acceleratorFont = null;

  /**
   * Holds the inherited selectionBackground reference as it is at class load; reassigning that
   * field later does not change this one.
   */
  static BBrush acceleratorBrush = selectionBackground;

//////////////////////////////////////////////////////////////////////////
// Static Initialization
//////////////////////////////////////////////////////////////////////////

  static
  {
    UiLexicon lex = UiLexicon.bajaui;

    // A font named under this lexicon key overrides the menu font; without it the inherited
    // plainText font is used.
    if (lex.get("curium.menuitem.font") != null)
      textFont = BFont.make(lex.get("curium.menuitem.font"));
    else
      textFont = plainText;

    // Accelerator text keeps the menu font's name and style at one size smaller, so a 12 size
    // gives 11.
    acceleratorFont = BFont.make(textFont.getName(), textFont.getSize() - 1, textFont.getStyle());

    // 40 for height of the menu if hFactor = 12
    // this code dictates that if the default menu font is changed then
    // the height of the menu will be changed.

    // Determine where the top of the bounds rectangle will be drawn
    int hFactor = 12;

    // Centres a line of the larger of 16 and the font height in 40 pixels; a font 20 high gives
    // (40 - 20) / 2 = 10.
    double shadowY = (40 - Math.max(hFactor+4, textFont.getHeight()))/2;
    // Clamps the padding to 2..12: a font 14 high gives (40 - 16) / 2 = 12, which is kept, while a
    // font 40 high gives 0, which is raised to 2.
    shadowY = Math.max(Math.min(hFactor, shadowY), 2);
    // The computed padding goes on both top and bottom, so a taller font shrinks it and keeps the
    // item near 40 high until the clamp applies.
    insets = BInsets.make(shadowY, 14, shadowY, 22);
  }
}
