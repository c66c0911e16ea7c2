package com.tridium.eas.ui.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Turns Run Report on only when the rollup interval is positive and at least one input is present.
 * A null input array is checked before its length is read.
 */
class ExceptionReportConfigIntervalListener implements ActionListener
{
  private final ExceptionReport report;
  private final ExceptionReport.Config config;

  ExceptionReportConfigIntervalListener(ExceptionReport.Config config, ExceptionReport report)
  {
    this.config = config;
    this.report = report;
  }

  public void actionPerformed(ActionEvent actionEvent)
  {
    // The report is reached through config.report, not the report field. A rollup interval of zero
    // or less disables Run Report even with inputs present.
    config.report.setRunReportEnabled(config.getRollupIntervalMinutes() > 0 &&
                                      config.report.getInputList().getModel().getInputs() != null &&
                                      config.report.getInputList().getModel().getInputs().length > 0);
  }
}
