/*
 * Sizes and paints separators as an etched two-pixel line through the separator's centre. A shadow
 * line is followed one pixel later by a highlight line. The line runs along the separator's
 * orientation, and the fixed width depends on whether the parent is a menu or toolbar.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.SeparatorTheme;

import javax.baja.gx.Graphics;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.enums.BOrientation;

/**
 * CuriumSeparatorTheme
 *
 */
public class CuriumSeparatorTheme extends CuriumWidgetTheme implements SeparatorTheme
{
  public CuriumSeparatorTheme()
  {}

////////////////////////////////////////////////////////////////////////////
// SeparatorTheme
////////////////////////////////////////////////////////////////////////////

  public double getFixedWidth(BSeparator m)
  {
    // Separators inside a menu or toolbar take 8 pixels; any other parent, or none, gives 2.
    if (m.getParent() instanceof BMenu || m.getParent() instanceof BToolBar)
      return 8;

    return 2;
  }

  public void paintSeparator(Graphics g, BSeparator s)
  {
    double x = s.getWidth();
    double y = s.getHeight();

    // Places the line pair just before the centre: a separator 8 high gives y = 3, so shadow is
    // drawn at 3 and highlight at 4.
    x = x/2 - 1;
    y = y/2 - 1;

    if (s.getOrientation() == BOrientation.horizontal)
    {
      // Horizontal separators use only y and span the full width. Vertical ones use only x and
      // span the full height.
      g.setBrush(getControlShadow());
      g.strokeLine(0, y, s.getWidth(), y);

      g.setBrush(getControlHighlight());
      g.strokeLine(0, y + 1, s.getWidth(), y + 1);
    }
    else
    {
      g.setBrush(getControlShadow());
      g.strokeLine(x, 0, x, s.getHeight());

      g.setBrush(getControlHighlight());
      g.strokeLine(x + 1, 0, x + 1, s.getHeight());
    }
  }
}
