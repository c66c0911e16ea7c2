package com.tridium.eas.ui.reports;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CorrelationReportConfigNoRegressionListener implements ItemListener
{
  private final CorrelationReport report;
  private final CorrelationReport.Config config;

  CorrelationReportConfigNoRegressionListener(CorrelationReport.Config config, CorrelationReport report)
  {
    this.config = config;
    this.report = report;
  }

  /**
   * Only the SELECTED event acts, so the paired DESELECTED event from the radio group is ignored.
   * This option locks every regression, forecast and granularity control.
   */
  public void itemStateChanged(ItemEvent e)
  {
    if(e.getStateChange() == ItemEvent.SELECTED)
    {
      // slope and offset are not editable
      config.slopeLabel.setEnabled(false);
      config.slopeField.setEditable(false);
      config.offsetLabel.setEnabled(false);
      config.offsetField.setEditable(false);

      // forecast controls disabled
      config.xForecastButton.setEnabled(false);
      config.yForecastButton.setEnabled(false);
      config.forecastEnable.setEnabled(false);
      // Forecast and granularity fields become read-only whatever their checkboxes say; the other
      // options restore them from those boxes.
      config.forecastField.setEditable(false);

      // granularity controls disabled
      config.xGranularityButton.setEnabled(false);
      config.yGranularityButton.setEnabled(false);
      config.incrementLabel.setEnabled(false);
      // The box is disabled but keeps its ticked state, which the other options read again when
      // selected.
      config.autoGranularity.setEnabled(false);
      config.granularityField.setEditable(false);
    }
  }
}
