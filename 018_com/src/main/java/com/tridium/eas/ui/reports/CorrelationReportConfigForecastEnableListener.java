package com.tridium.eas.ui.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CorrelationReportConfigForecastEnableListener implements ActionListener
{
  private final CorrelationReport report;
  private final CorrelationReport.Config config;

  CorrelationReportConfigForecastEnableListener(CorrelationReport.Config config, CorrelationReport report)
  {
    this.config = config;
    this.report = report;
  }

  /**
   * Keeps the forecast field editable only while custom forecast is ticked.
   */
  public void actionPerformed(ActionEvent e)
  {
    // Runs on every toggle; the regression listeners apply the same rule when they reopen the
    // forecast controls.
    config.forecastField.setEditable(config.forecastEnable.isSelected());
  }
}
