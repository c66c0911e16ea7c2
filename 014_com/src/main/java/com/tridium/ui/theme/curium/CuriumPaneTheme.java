/*
 * Paints pane backgrounds, and only path bar panes get a fill. All other panes are left unpainted.
 * The fill brush is built by the constructor through init, and title backgrounds use the inherited
 * control shadow brush.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.PaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.ui.pane.BPane;

/**
 * CuriumPaneTheme
 *
 */
public class CuriumPaneTheme extends CuriumWidgetTheme implements PaneTheme
{

////////////////////////////////////////////////////////////////////////////
// PaneTheme
////////////////////////////////////////////////////////////////////////////

  public void paintBackground(Graphics g, BPane pane)
  {
    if (pane != null)
    {
      // Matching the runtime class name suffix lets any class whose name ends in BPathBar get the
      // fill; a null pane, or any other pane, paints nothing.
      String className = pane.getClass().getName();
      if (className.endsWith("BPathBar"))
      {
        g.setBrush(background);
        g.fillRect(0, 0, pane.getWidth() - 1, pane.getHeight() - 1);
      }
    }
  }

  public BBrush getTitleBackground(BPane pane)
  {
    return getControlShadow();
  }

  private final void init()
  {
    // Uses the same colour string as the path bar theme's background, so both paint the bar alike.
    background = BBrush.make("#a4a098");
  }

  public CuriumPaneTheme()
  {
    init();
  }

  private BBrush background;
}
