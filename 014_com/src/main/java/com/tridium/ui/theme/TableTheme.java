package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.style.IStylable;
import javax.baja.ui.table.TableHeaderRenderer;

/**
 * Paint hooks for Table widgets; each theme (curium, custom, palladium) implements them.
 */
public interface TableTheme
    extends WidgetTheme
{
  BFont getHeaderFont();

  BBrush getHeaderTextBrush();

  double getCellHeight();

  BFont getCellFont();

  BFont getCellFont(IStylable stylable);

  BBrush getCellTextBrush();

  void paintBackground(Graphics g, BWidget widget);

  /**
   * background is the brush the caller wants under the header.
   */
  void paintHeaderBackground(Graphics g, TableHeaderRenderer.Header header, BBrush background);

  double getSortIconWidth();

  /**
   * ascending picks which way the sort icon points.
   */
  void paintSortIcon(Graphics g, TableHeaderRenderer.Header header, boolean ascending);

  BBrush getGridBrush();

  /**
   * This overload reads the brush through the given stylable's style.
   */
  BBrush getGridBrush(IStylable stylable);

  BBrush getBandBrush();

  /**
   * Brush for alternating bands of rows.
   */
  BBrush getBandBrush(IStylable stylable);
}
