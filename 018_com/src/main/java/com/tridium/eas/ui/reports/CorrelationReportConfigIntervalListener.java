package com.tridium.eas.ui.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CorrelationReportConfigIntervalListener implements ActionListener
{
  private final CorrelationReport report;
  private final CorrelationReport.Config config;

  CorrelationReportConfigIntervalListener(CorrelationReport.Config config, CorrelationReport report)
  {
    this.config = config;
    this.report = report;
  }

  /**
   * The lag spinner steps by the chosen interval, so a lag is always a whole number of intervals.
   * Running needs a positive interval and at least one input.
   */
  public void actionPerformed(ActionEvent e)
  {
    // The step is taken from the interval on every change, so the lag spinner follows a new
    // interval at once.
    config.correlation2Lag.setStep(config.interval.getValue());
    // An interval of zero or less disables Run Report even when inputs are present.
    report.setRunReportEnabled(config.getInterval() > 0 && report.getInputList().getModel().getInputCount() > 0);
  }
}
