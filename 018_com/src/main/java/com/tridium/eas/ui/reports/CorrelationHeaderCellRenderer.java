/*
 * Renders a correlation table header cell as a centred label. When the column has an axis report
 * input, the label gets a colour icon in that input's colour and a "* " prefix if the input has a
 * normalizing point. The table's model must be a CorrelationReportTableModel, or the cast throws
 * ClassCastException.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.widgets.ColorIcon;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class CorrelationHeaderCellRenderer extends DefaultTableCellRenderer
{
  public CorrelationHeaderCellRenderer()
  {
    super();
  }

  public Component getTableCellRendererComponent(JTable table, 
                                                 Object value,
                                                 boolean isSelected, 
                                                 boolean hasFocus, 
                                                 int row, 
                                                 int column)
  {
    // A new label is built on each call rather than reusing this renderer, so the icon and prefix
    // never carry over between columns.
    JLabel label = new JLabel((String) value, JLabel.CENTER);
    CorrelationReportTableModel model = (CorrelationReportTableModel) table.getModel();
    // The view index is turned into the model index first, so the lookup stays right after columns
    // are reordered.
    column = table.convertColumnIndexToModel(column);
    
    if(model.getAxisReportInput(column) != null)
    {
      ReportInput ri = model.getAxisReportInput(column);
      label.setIcon(new ColorIcon(ri.getColor()));
        
      if(ri.hasNormalizingPoint())
      {
        label.setText("* " + label.getText());
      }
    }
    
    label.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    label.setBackground(UIManager.getColor("TableHeader.background"));
        
    return label;
  }
  
}
