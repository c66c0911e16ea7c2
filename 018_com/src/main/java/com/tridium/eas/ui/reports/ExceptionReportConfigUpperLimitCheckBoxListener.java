package com.tridium.eas.ui.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handler for the upper-limit checkbox. It never leaves both limit checkboxes cleared: if the
 * upper box is off, the lower box is forced on.
 */
class ExceptionReportConfigUpperLimitCheckBoxListener implements ActionListener
{
  private final ExceptionReport report;
  private final ExceptionReport.Config config;

  ExceptionReportConfigUpperLimitCheckBoxListener(ExceptionReport.Config config, ExceptionReport report)
  {
    this.config = config;
    this.report = report;
  }

  public void actionPerformed(ActionEvent ae)
  {
    // Lower is forced on only when upper is off. Example: upper off and lower off gives lower on;
    // with upper on, lower keeps its state.
    config.lowerLimitCheckBox.setSelected(config.lowerLimitCheckBox.isSelected() || !config.upperLimitCheckBox.isSelected());

    // The 0x80 bit shows the lower-limit box. The upper box stays visible only if the 0x40 bit is
    // also set.
    if((config.getComparisonMethod() & 0x80) > 0)
    {
      config.lowerLimitTextBox.setVisible(true);
      config.upperLimitTextBox.setVisible((config.getComparisonMethod() & 0x40) > 0);
    }
  }
}
