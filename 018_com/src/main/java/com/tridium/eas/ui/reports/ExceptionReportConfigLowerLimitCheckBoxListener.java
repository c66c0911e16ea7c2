package com.tridium.eas.ui.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This mirrors the lower-limit handler. It forces the upper box on when the lower box is off, so
 * at least one limit always stays selected.
 */
class ExceptionReportConfigLowerLimitCheckBoxListener implements ActionListener
{
  private final ExceptionReport report;
  private final ExceptionReport.Config config;

  ExceptionReportConfigLowerLimitCheckBoxListener(ExceptionReport.Config config, ExceptionReport report)
  {
    this.config = config;
    this.report = report;
  }

  public void actionPerformed(ActionEvent ae)
  {
    // Upper is forced on only when lower is off. Example: lower off and upper off gives upper on;
    // with lower on, upper keeps its state.
    config.upperLimitCheckBox.setSelected(config.upperLimitCheckBox.isSelected() || !config.lowerLimitCheckBox.isSelected());
    // With bit 0x40 set, the upper text box is shown, and the lower one only if 0x80 is also set.
    if((config.getComparisonMethod() & 0x40) > 0)
    {
      config.upperLimitTextBox.setVisible(true);
      config.lowerLimitTextBox.setVisible((config.getComparisonMethod() & 0x80) > 0);
    }
  }
}
