/*
 * Leaves most panes unpainted, and fills only panes whose class name ends in BPathBar with an
 * instance-held background brush.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.PaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.ui.pane.BPane;

/**
 * PalladiumPaneTheme.
 *
 */
public class PalladiumPaneTheme
  extends PalladiumWidgetTheme
    implements PaneTheme
{
  public void paintBackground(Graphics g, BPane pane)
  {
    // The check is on the simple class name suffix, so any class with that ending in any package
    // matches.
    if ((pane != null) && (pane.getClass().getName().endsWith("BPathBar")))
    {
      g.setBrush(background);
      g.fillRect(0, 0, pane.getWidth()-1, pane.getHeight()-1);
    }
  }

  private BBrush background;

  public PalladiumPaneTheme()
  {
    initialize();
  }

  private final void initialize()
  {
    background = BBrush.make("#a4a098");
  }
}
