package com.tridium.eas.ui.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CorrelationReportConfigNormalizationListener implements ActionListener
{
  private final CorrelationReport report;
  private final CorrelationReport.Config config;

  CorrelationReportConfigNormalizationListener(CorrelationReport.Config config, CorrelationReport report)
  {
    this.config = config;
    this.report = report;
  }

  /**
   * Only re-evaluates which inputs are enabled; this config itself is not read.
   */
  public void actionPerformed(ActionEvent e)
  {
    // Runs on every action, whatever the new normalization value is.
    report.refreshInputListEnabledStates();
  }
}
