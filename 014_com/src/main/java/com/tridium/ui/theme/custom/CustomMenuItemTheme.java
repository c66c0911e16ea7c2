/*
 * Paints menu items: a background chosen by the armed state, etched disabled text, a sub-menu
 * arrow, and hand-drawn check and radio marks. The constructor registers insets, icon indent and
 * the accelerator brush from the "menu-item" style node with fallbacks, and derives the
 * accelerator font. The check and radio marks are placed from the left inset, so they need the
 * insets field to be set.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.MenuItemTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BCheckBoxMenuItem;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BRadioButtonMenuItem;
import javax.baja.ui.style.IStylable;

public class CustomMenuItemTheme
    extends CustomWidgetTheme
    implements MenuItemTheme
{
  String getNSSSelector() { return "menu-item"; }

  public BInsets getInsets() { return insets; }
  public void setInsets(BInsets v) { insets = v; }

  public double getIconIndent() { return iconIndent; }
  public void setIconIndent(double v) { iconIndent = v; }

  public BFont getAcceleratorFont() { return acceleratorFont; }
  public void setAcceleratorFont(BFont v) { acceleratorFont = v; }

  public BBrush getAcceleratorBrush() { return acceleratorBrush; }
  public void setAcceleratorBrush(BBrush v) { acceleratorBrush = v; }

  public void paintDisabledText(Graphics g, IStylable w, String text,
                                double x, double y)
  {
    // The text is drawn first in the highlight brush, one pixel down and right, and then in the
    // shadow brush at the given point, which leaves an etched edge.
    g.setBrush(getControlHighlight(w));
    g.drawString(text, x + 1, y + 1);
    g.setBrush(getControlShadow(w));
    g.drawString(text, x, y);
  }

  public void paintBackground(Graphics g, BMenuItem item, boolean armed)
  {
    if (armed)
      g.setBrush(getSelectionBackground(item));
    else
      g.setBrush(getControlBackground(item));

    g.fillRect(0, 0, item.getWidth(),
               item.getHeight());
  }

  public void paintSubMenuArrow(Graphics g, BMenuItem item, boolean armed)
  {
    double w = item.getWidth();
    double h = item.getHeight();

    // The arrow's tip sits four pixels from the right edge at mid-height. Five vertical strokes
    // with half-lengths 0 through 4 fan out leftward into a triangle nine pixels tall at its base.
    double x = w - 4;
    double y = h / 2;

    if (item.getEnabled())
    {
      if (armed)
        g.setBrush(getSelectionForeground());
      else
        g.setBrush(getControlForeground());
    }
    else
      g.setBrush(getTextDisabled());

    g.strokeLine(x, y, x, y+0);
    g.strokeLine(x-1, y-1, x-1, y+1);
    g.strokeLine(x-2, y-2, x-2, y+2);
    g.strokeLine(x-3, y-3, x-3, y+3);
    g.strokeLine(x-4, y-4, x-4, y+4);
  }

  public void paintCheckBox(Graphics g, BCheckBoxMenuItem item, boolean armed)
  {
    if (item.getSelected())
    {
      double h = item.getHeight();

      // The mark is centred on the left inset. With insets.left 22 and an item height of 20, x is
      // 7 and y is 12, and the strokes form a checkmark eight pixels wide.
      double x = insets.left / 2 - 4;
      double y = h / 2 + 2;

      if (item.getEnabled())
        g.setBrush(getControlForeground());
      else
        g.setBrush(getControlShadow());

      g.strokeLine(x,   y,   x+1, y-1);
      g.strokeLine(x+1, y+1, x+6, y-4);
      g.strokeLine(x+2, y+2, x+7, y-3);

      g.strokeLine(x+1, y,   x+2, y+1);
      g.strokeLine(x+2, y+1, x+6, y-3);
    }
  }

  public void paintRadioBox(Graphics g, BRadioButtonMenuItem item, boolean armed)
  {
    if (item.getSelected())
    {
      double w = 4;
      double h = 4;

      // A 4 by 4 mark is centred in the left inset. With insets.left 22 and an item height of 20,
      // x is 9 and y is 9; three parallel diagonals and two fillers make a small filled diamond.
      double x = insets.left / 2 - w / 2;
      double y = item.getHeight() / 2 - h / 2 + 1;

      if (item.getEnabled())
        g.setBrush(getControlForeground());
      else
        g.setBrush(getControlShadow());

      g.strokeLine(x,   y+h/2,   x+w/2, y);
      g.strokeLine(x+1, y+h/2+1, x+w/2+1, y+1);
      g.strokeLine(x+2, y+h/2+2, x+w/2+2, y+2);

      g.strokeLine(x+1, y+h/2,   x+w/2, y+1);
      g.strokeLine(x+2, y+h/2+1, x+w/2+1, y+2);
    }
  }

  private BInsets insets;
  private BFont  acceleratorFont;
  private BBrush acceleratorBrush;
  private double iconIndent;

  public CustomMenuItemTheme()
  {
    NSS root = getNSS();
    NSS itemNSS = root.selectNode("menu-item");

    regFallbackValue(itemNSS, "insets",          "padding",     "2 14 2 22");
    regFallbackValue(itemNSS, "iconIndent",      "icon-indent", "2");
    // The accelerator brush is registered for the "menu-item accelerator color" lookup, with
    // "selection-background-color" as the fallback selector.
    regFallbackSelector(root, "acceleratorBrush", "menu-item accelerator color", "selection-background-color");
    // When the style gives no "accelerator font", the text font is reused one size smaller with
    // the same name and style; a 12-point text font gives an 11-point accelerator font.
    BFont font = (BFont)itemNSS.selectProperty("accelerator font");
    if (font == null)
    {
      BFont oldFont = getTextFont();
      font = BFont.make(oldFont.getName(), oldFont.getSize() - 1, oldFont.getStyle());
    }
    setAcceleratorFont(font);
  }
}
