/*
 * Gives scroll panes zero insets and draws a one-pixel foreground rectangle around the widget's
 * outer edge. It inherits the path bar background fill from CuriumPaneTheme.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.ScrollPaneTheme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;

/**
 * CuriumScrollPaneTheme
 *
 */
public class CuriumScrollPaneTheme extends CuriumPaneTheme implements ScrollPaneTheme
{

////////////////////////////////////////////////////////////////////////////
// ScrollPaneTheme
////////////////////////////////////////////////////////////////////////////

  public BInsets getInsets()
  {
    // The same static zero insets are returned for every scroll pane.
    return insets;
  }

  public void paintBorder(Graphics g, BWidget pane)
  {
    // Width and height minus one keep the right and bottom strokes inside the widget's bounds.
    double x = pane.getWidth();
    double y = pane.getHeight();

    g.setBrush(getControlForeground());
    g.strokeRect(0, 0, x - 1, y - 1);
  }



//////////////////////////////////////////////////////////////////////////
// Attribute
//////////////////////////////////////////////////////////////////////////

  static final BInsets insets = BInsets.make(0,0,0,0);
}
