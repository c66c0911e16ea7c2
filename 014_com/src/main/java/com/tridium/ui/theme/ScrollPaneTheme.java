/*
 * Extends the pane theme with border insets and a hook that paints the border around a given
 * widget.
 */
package com.tridium.ui.theme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;

public interface ScrollPaneTheme
    extends
    PaneTheme
{
  BInsets getInsets();
  
  void paintBorder(Graphics g, BWidget parent);

}
