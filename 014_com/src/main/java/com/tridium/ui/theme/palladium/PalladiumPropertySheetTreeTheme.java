/*
 * Colours property sheet trees. The divider uses its own brush, and the header reuses the text and
 * control background brushes. Expanders are drawn as bevelled squares holding a minus when
 * expanded or a plus when collapsed.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.PropertySheetTreeTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.style.IStylable;

/**
 * PalladiumPropertySheetTreeTheme.
 *
 */
public class PalladiumPropertySheetTreeTheme
  extends PalladiumTreeTheme
    implements PropertySheetTreeTheme
{

  public BBrush getDividerColor(IStylable stylable)
  {
    return dividerBrush;
  }

  public BBrush getHeaderColor(IStylable stylable)
  {
    return getTextBrush();
  }

  public BBrush getHeaderBackground(IStylable stylable)
  {
    return getControlBackground();
  }

  /**
   * The square's side is the expander height. Its bevel brushes come from Theme.widget() and not
   * from this theme's own overrides.
   */
  public void paintExpander(Graphics g,
                            BWidget parent,
                            double x, double y,
                            boolean expandable, boolean expanded)
  {
    double h = getExpanderHeight();
    g.setBrush(Theme.widget().getControlHighlight());
    g.strokeLine(x, y, x + h-1, y);
    g.strokeLine(x, y, x, y+h-1);
    g.setBrush(Theme.widget().getControlShadow());
    g.strokeLine(x+h-1, y, x+h-1, y+h-1);
    g.strokeLine(x, y+h-1, x+h-1, y+h-1);

    // A non-expandable row gets only the empty bevelled square.
    if (expandable)
    {
      g.setBrush(Theme.widget().getTextBrush());
      g.strokeLine(x+2, y+4, x+6, y+4);
      // The vertical stroke turns the minus into a plus, so a collapsed node shows a plus.
      if (!expanded)
        g.strokeLine(x+4, y+2, x+4, y+6);
    }
  }

  private BBrush dividerBrush;

  public PalladiumPropertySheetTreeTheme()
  {
    initialize();
  }

  private final void initialize()
  {
    dividerBrush = BColor.make(0xbbbbbb).toBrush();
  }
}
