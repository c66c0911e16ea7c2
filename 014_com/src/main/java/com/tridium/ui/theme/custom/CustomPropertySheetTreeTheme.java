/*
 * Styles property sheet trees, drawing each expander as a bevelled box holding a minus sign, or a
 * plus when collapsed. Divider and header colors are read from style. The constructor passes
 * expander width and height from the "expander" node under "tree property-sheet" to reg.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.PropertySheetTreeTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.style.IStylable;

public class CustomPropertySheetTreeTheme extends CustomTreeTheme implements PropertySheetTreeTheme
{
  String getNSSSelector() { return "tree property-sheet"; }

  public void paintExpander(Graphics g, BWidget w, double x, double y,
                            boolean expandable, boolean expanded)
  {
    double h = getExpanderHeight();
    double l = getExpanderWidth();

    g.setBrush(getControlHighlight(w));
    g.strokeLine(x, y, x+l-1, y);
    g.strokeLine(x, y, x, y+h-1);

    g.setBrush(getControlShadow(w));
    g.strokeLine(x+l-1, y, x+l-1, y+h-1);
    g.strokeLine(x, y+h-1, x+l-1, y+h-1);

    if (expandable)
    {
      g.setBrush(getExpanderBrush(w));
      // The centres are truncated to whole pixels, so a width of 11 puts centerX at x+5. The
      // horizontal bar runs from x+2 to x+l-3, and a collapsed node adds the vertical bar to make
      // a plus.
      double centerX = x + (int)(l/2);
      double centerY = y + (int)(h/2);

      g.strokeLine(x+2, centerY, x+l-3, centerY);
      if (!expanded)
      {
        g.strokeLine(centerX, y+2, centerX, y+h-3);
      }
    }
  }

  public BBrush getDividerColor(IStylable w)
  {
    return (BBrush)select(w, "divider color");
  }

  public BBrush getHeaderColor(IStylable w)
  {
    return(BBrush)select(w, "header color");
  }

  public BBrush getHeaderBackground(IStylable w)
  {
    return (BBrush)select(w, "header background-color");
  }

  public CustomPropertySheetTreeTheme()
  {
    NSS expanderStyle = getNSS().selectNode("tree property-sheet").selectNode("expander");
    reg(expanderStyle, "expanderWidth",  "width");
    reg(expanderStyle, "expanderHeight", "height");
  }
}
