package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.ui.pane.BGridPane;

/**
 * Paint hooks for GridPane widgets; each theme (curium, custom, palladium) implements them.
 */
public interface GridPaneTheme
    extends WidgetTheme
{
  /**
   * Brush for alternating bands of the grid.
   */
  BBrush getBandBrush(BGridPane pane);
}
