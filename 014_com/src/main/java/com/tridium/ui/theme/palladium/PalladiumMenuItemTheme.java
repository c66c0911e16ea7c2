package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.MenuItemTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BCheckBoxMenuItem;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BRadioButtonMenuItem;

/**
 * PalladiumMenuItemTheme.
 *
 */
public class PalladiumMenuItemTheme
  extends PalladiumWidgetTheme
    implements MenuItemTheme
{ 
  public BInsets getInsets() {return insets; }
  /**
   * Icons sit 2 pixels in from the item's edge.
   */
  public double getIconIndent() {return 2;}

  public BFont getTextFont() {return getPlainText(); }
  public BBrush getTextBrush() {return getControlForeground();}

  public BFont getAcceleratorFont() {return acceleratorFont; }
  public BBrush getAcceleratorBrush() {return acceleratorBrush; }

  public void paintDisabledText(Graphics g, String str, double x, double y)
  {
    // The highlight copy is drawn one pixel down-right first, and the shadow copy goes on top,
    // which gives an etched look.
    g.setBrush(getControlHighlight());
    g.drawString(str, x + 1, y + 1);
    g.setBrush(getControlShadow());
    g.drawString(str, x, y);
  }

  public void paintBackground(Graphics g,
                              BMenuItem menuItem,
                              boolean highlight)
  {
    if (highlight)
      g.setBrush(getSelectionBackground());
    else
      g.setBrush(getControlBackground());
    g.fillRect(0, 0, menuItem.getWidth(), menuItem.getHeight());
  }

  public void paintSubMenuArrow(Graphics g, BMenuItem menuItem,
                                boolean highlight)
  {
    double x = menuItem.getWidth();
    double y = menuItem.getHeight()/2;
    // The arrow tip sits 4 pixels in from the right edge.
    x -= 4;

    if (menuItem.getEnabled())
    {
      if (highlight)
        g.setBrush(getSelectionForeground());
      else
        g.setBrush(getControlForeground());
    }
    else
    {
      g.setBrush(getTextDisabled());
    }
    // Each column steps one pixel left and grows by 2, so the heights go 1, 3, 5, 7, 9 and form a
    // right-pointing triangle.
    g.strokeLine(x, y, x, y+0);
    x -= 1; g.strokeLine(x, y-1, x, y+1);
    x -= 1; g.strokeLine(x, y-2, x, y+2);
    x -= 1; g.strokeLine(x, y-3, x, y+3);
    x -= 1; g.strokeLine(x, y-4, x, y+4);
    x -= 1;
  }

  public void paintCheckBox(Graphics g, BCheckBoxMenuItem menuItem,
                            boolean highlight)
  {
    // Nothing is drawn for an unselected item.
    boolean kv = menuItem.getSelected();
    if (kv)
    {
      double h = menuItem.getHeight();

      // The check is placed relative to half the left inset, and slightly below the vertical
      // centre.
      double x = (insets.left/2)-4;
      double y = (h/2) + 2;

      if (menuItem.getEnabled())
        g.setBrush(getControlForeground());
      else
        g.setBrush(getControlShadow());

      // Overlapping diagonal strokes build a thickened check mark: a short down stroke and a long
      // up stroke.
      g.strokeLine(x, y, x+1, y-1);
      g.strokeLine(x+1, y+1, x+6, y-4);

      g.strokeLine(x+2, y+2, x+7, y-3);

      g.strokeLine(x+1, y, x+2, y+1);
      g.strokeLine(x+2, y+1, x+6, y-3);
    }
  }

  public void paintRadioBox(Graphics g, BRadioButtonMenuItem menuItem,
                            boolean highlight)
  {
    boolean kv = menuItem.getSelected();
    if (kv)
    {
      double w = 4;
      double h = 4;

      // A 4-by-4 diamond is centred in the left inset area and nudged down by one pixel.
      double x = (insets.left/2)-(w/2);
      double y = (menuItem.getHeight()/2)-(h/2)+1;

      if (menuItem.getEnabled())
        g.setBrush(getControlForeground());
      else
        g.setBrush(getControlShadow());

      // Parallel diagonal strokes, each offset by one pixel, fill the small diamond.
      g.strokeLine(x, y+h/2, x+w/2, y);
      g.strokeLine(x+1, y+h/2+1, x+w/2+1, y+1);
      g.strokeLine(x+2, y+h/2+2, x+w/2+2, y+2);
      g.strokeLine(x+1, y+h/2, x+w/2, y+1);
      g.strokeLine(x+2, y+h/2+1, x+w/2+1, y+2);
    }
  }

  static BInsets insets = BInsets.make(2, 14, 2, 22);
  static BFont acceleratorFont = null;
  static BBrush acceleratorBrush = selectionBackground;

  /**
   * Runs after the field initializers above, so it replaces the null default with a font one size
   * smaller than plainText.
   */
  static
  {
    BFont font = plainText;
    acceleratorFont = BFont.make(font.getName(), font.getSize()-1, font.getStyle());
  }
}
