/*
 * Fills a pane's background with its strict "background-color" style value, and paints nothing
 * when that value is not a brush.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.PaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.ui.pane.BPane;

public class CustomPaneTheme
    extends CustomWidgetTheme
    implements PaneTheme
{
  String getNSSSelector() { return "pane"; }

  public void paintBackground(Graphics g, BPane w)
  {
    Object o = selectStrict(w, "background-color");
    if (o instanceof BBrush)
    {
      g.setBrush((BBrush)o);
      g.fillRect(0, 0, w.getWidth(), w.getHeight());
    }
  }
}
