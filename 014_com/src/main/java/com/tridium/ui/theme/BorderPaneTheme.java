package com.tridium.ui.theme;

import javax.baja.gx.Graphics;
import javax.baja.ui.pane.BBorderPane;

/**
 * Paint hooks for BorderPane widgets; each theme (curium, custom, palladium) implements them.
 */
public interface BorderPaneTheme
    extends PaneTheme
{
  double getWidth();

  /**
   * x1,y1 to x2,y2 bound the border; labelLeft to labelRight is the span the label takes along it.
   */
  void paintBorder(Graphics g, BBorderPane p, double x1, double y1, double x2, double y2, double labelLeft, double labelRight);
}
