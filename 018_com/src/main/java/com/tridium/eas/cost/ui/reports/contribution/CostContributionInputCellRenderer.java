package com.tridium.eas.cost.ui.reports.contribution;

import com.tridium.eas.ui.reports.EasReportTable;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Input cell renderer for the contribution table that shows the inherited cell without an icon.
 */
public class CostContributionInputCellRenderer 
  extends EasReportTable.InputCellRenderer {
  /**
   * Constructs the input cell renderer
   */
  public CostContributionInputCellRenderer() {
    super();
  }
  
  /**
   * Returns the table cell renderer component
   * 
   * @param table the JTable 
   * @param value the current value
   * @param isSelected true if the cell is selected
   * @param hasFocus true if the cell has focus
   * @param row the row location
   * @param column the column location
   * 
   * @return the cell render
   */
  public Component getTableCellRendererComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus,
                                                 int row,
                                                 int column) {
    final JLabel cellComponent = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    
    // Clears any icon the parent renderer set, leaving only the text.
    cellComponent.setIcon(null);
    
    return cellComponent;
  }
}
