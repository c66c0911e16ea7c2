package com.tridium.eas.ui.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Updates the enabled states of the input list whenever this control fires.
 */
class ExceptionReportConfigTemperatureCorrectionListener implements ActionListener
{
  private final ExceptionReport report;
  private final ExceptionReport.Config config;

  ExceptionReportConfigTemperatureCorrectionListener(ExceptionReport.Config config, ExceptionReport report)
  {
    this.config = config;
    this.report = report;
  }

  public void actionPerformed(ActionEvent actionEvent)
  {
    // The report is reached through config.report; the new state of the control is not read here.
    config.report.refreshInputListEnabledStates();
  }
}
