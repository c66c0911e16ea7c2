package com.tridium.eas.ui.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CorrelationReportConfigAutoGranularityListener implements ActionListener
{
  private final CorrelationReport report;
  private final CorrelationReport.Config config;

  CorrelationReportConfigAutoGranularityListener(CorrelationReport.Config config, CorrelationReport report)
  {
    this.config = config;
    this.report = report;
  }

  /**
   * Editing is inverted: the field is editable only while automatic granularity is off.
   */
  public void actionPerformed(ActionEvent ev)
  {
    // Ticking automatic granularity locks the field and clearing it unlocks it. The regression
    // listeners use the same expression.
    config.granularityField.setEditable(!config.autoGranularity.isSelected());
  }
}
