package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.style.IStylable;

/**
 * Paint hooks for PropertySheetTree widgets; each theme (curium, custom, palladium) implements them.
 */
public interface PropertySheetTreeTheme
    extends TreeTheme
{
  BBrush getDividerColor(IStylable stylable);

  BBrush getHeaderColor(IStylable stylable);

  BBrush getHeaderBackground(IStylable stylable);

  /**
   * x and y place the expander; expandable and expanded pick what is drawn.
   */
  void paintExpander(Graphics g, BWidget parent, double x, double y, boolean expandable, boolean expanded);
}
