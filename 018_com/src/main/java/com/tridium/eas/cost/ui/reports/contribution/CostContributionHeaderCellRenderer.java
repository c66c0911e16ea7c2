/*
 * Renders cost contribution table headers as centered labels that use the look-and-feel header
 * border and background. Columns 1 through 7 also get a color swatch taken from the chart palette
 * by position.
 */
package com.tridium.eas.cost.ui.reports.contribution;

import com.tridium.eas.ui.chart.ChartColors;
import com.tridium.eas.ui.widgets.ColorIcon;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class CostContributionHeaderCellRenderer
  extends DefaultTableCellRenderer {
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    final JLabel label = new JLabel((String)value, JLabel.CENTER);
    // Column 1 maps to palette index 0, and column 7 maps to index 6. Column 0 and columns 8 and
    // above get no icon.
    if ((column > 0) && (column < 8)) 
      label.setIcon(new ColorIcon(CostContributionHeaderCellRenderer.getChartColorByIndex(column - 1)));
    label.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    label.setBackground(UIManager.getColor("TableHeader.background"));
    return label;
  }
  private static Color getChartColorByIndex(int colorIndex) {
    // Any index outside the palette falls back to the overflow color. For example, index 6 does so
    // when the palette holds only five colors.
    if ((colorIndex > ChartColors.getColorCount() - 1) || (colorIndex < 0)) 
      return ChartColors.getOverflowColor();
    return ChartColors.getColor(colorIndex);
  }
}
