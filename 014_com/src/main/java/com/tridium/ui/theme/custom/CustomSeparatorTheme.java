package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.SeparatorTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.Graphics;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.enums.BOrientation;

/**
 * Separator bar theme.
 */
public class CustomSeparatorTheme
  extends CustomWidgetTheme
  implements SeparatorTheme
{
  String getNSSSelector()
  {
    return "separator";
  }

  /**
   * Get the menuFixedWidth property.
   */
  public double getMenuFixedWidth() { return menuFixedWidth; }

  /**
   * Set the menuFixedWidth property.
   */
  public void setMenuFixedWidth(double menuFixedWidth) { this.menuFixedWidth = menuFixedWidth; }

  /**
   * Get the toolbarFixedWidth property.
   */
  public double getToolbarFixedWidth() { return toolbarFixedWidth; }

  /**
   * Set the toolbarFixedWidth property.
   */
  public void setToolbarFixedWidth(double toolbarFixedWidth) { this.toolbarFixedWidth = toolbarFixedWidth; }

  /**
   * Get the defaultFixedWidth property.
   */
  public double getDefaultFixedWidth() { return defaultFixedWidth; }

  /**
   * Set the defaultFixedWidth property.
   */
  public void setDefaultFixedWidth(double defaultFixedWidth) { this.defaultFixedWidth = defaultFixedWidth; }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Get the fixed width or height for the specified separator bar.
   */
  public double getFixedWidth(BSeparator sep)
  {
    // The parent type picks the width: menus first, then toolbars, then the default for anything
    // else, including no parent.
    if (sep.getParent() instanceof BMenu)
      return menuFixedWidth;

    if (sep.getParent() instanceof BToolBar)
      return toolbarFixedWidth;

    return defaultFixedWidth;
  }

  /**
   * Paint a separator bar.  The NSS for the separator
   * bar is as follows:
   * <pre>
   * SEPARATOR WIDTH-MENU         DOUBLE:  8
   * SEPARATOR WIDTH-TOOLBAR      DOUBLE:  8
   * SEPARATOR WIDTH              DOUBLE:  2
   * </pre>
   *
   * @param g Graphics to paint into.
   * @param sep Separator bar to be painted.
   */
  public void paintSeparator(Graphics g, BSeparator sep)
  {
    double w = sep.getWidth();
    double h = sep.getHeight();
    // The minus one centres the two-pixel line pair; with w 8, the pair sits at columns 3 and 4.
    double xMiddle = w/2 - 1;
    double yMiddle = h/2 - 1;

    // A shadow line followed by a highlight line gives a grooved, etched look.
    if (sep.getOrientation() == BOrientation.horizontal)
    {
      g.setBrush(getControlShadow(sep));
      g.strokeLine(0, yMiddle, w, yMiddle);
      g.setBrush(getControlHighlight(sep));
      g.strokeLine(0, yMiddle+1, w, yMiddle+1);
    }
    else
    {
      g.setBrush(getControlShadow(sep));
      g.strokeLine(xMiddle, 0, xMiddle, h);
      g.setBrush(getControlHighlight(sep));
      g.strokeLine(xMiddle+1, 0, xMiddle+1, h);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private double menuFixedWidth;
  private double toolbarFixedWidth;
  private double defaultFixedWidth;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public CustomSeparatorTheme()
  {
    NSS node = getNSS().selectNode("separator");
    // Menu and toolbar separators default to 8 pixels and all others to 2, matching the NSS table
    // above.
    regFallbackValue(node, "menuFixedWidth", "width-menu", "8");
    regFallbackValue(node, "toolbarFixedWidth", "width-toolbar", "8");
    regFallbackValue(node, "defaultFixedWidth", "width", "2");
  }

}
