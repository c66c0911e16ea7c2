/*
 * Renders load-duration table headers as centered labels carrying a color icon of the column's
 * input, prefixed with "* " when that input has a normalizing point.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.widgets.ColorIcon;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class LoadDurationHeaderCellRenderer
  extends DefaultTableCellRenderer
{
  public Component getTableCellRendererComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus,
                                                 int rowIndex,
                                                 int columnIndex)
  {
    // A new label is built on every call, and the header value must be a String.
    JLabel c = new JLabel((String)value, JLabel.CENTER);

    // The table model must be a LoadDurationTableModel; a column with no series gets plain text
    // only.
    LoadDurationSeries loadDurationSeries = ((LoadDurationTableModel)table.getModel()).getLoadDurationSeries(columnIndex);

    if (loadDurationSeries != null)
    {
      ReportInput input = loadDurationSeries.getInput();
      c.setIcon(new ColorIcon(input.getColor()));
      if (input.hasNormalizingPoint())
      {
        c.setText("* " + c.getText());
      }
    }

    c.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    c.setBackground(UIManager.getColor("TableHeader.background"));
    return c;
  }
}
