/*
 * Renders a table header cell with the default text plus an arrow icon for the sort direction,
 * sized to the header font and bordered like a standard header cell.
 */
package com.tridium.eas.ui.widgets;

import java.awt.Component;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class SortedHeaderRenderer
  extends DefaultTableCellRenderer
{
  /**
   * A positive value selects one arrow form; zero or a negative value selects the other.
   */
  public SortedHeaderRenderer(int dir)
  {
    direction = dir;
  }
  
  public Component getTableCellRendererComponent(JTable table, Object obj, 
                                                 boolean isSelected, 
                                                 boolean hasFocus, 
                                                 int row, int column)
  {
    JLabel cell = (JLabel)super.getTableCellRendererComponent(table, obj, 
                                                              isSelected, 
                                                              hasFocus, 
                                                              row, column);
    LineMetrics metrics = cell.getFont().getLineMetrics(cell.getText(),
      new FontRenderContext(new AffineTransform(), true, true));
    // Icon width and height follow the font ascent; for example an ascent of 12.8 truncates to 12,
    // giving an 11 by 11 icon.
    int size = (int)metrics.getAscent() - 1;
    cell.setIcon(new ArrowIcon(direction > 0 ? 1 : 5, 
                               size, size));
    // Uses the look and feel's header border so the cell looks like an ordinary header.
    cell.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    return cell;
  }
  
  private int direction = 1;
}
