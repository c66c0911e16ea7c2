package com.tridium.eas.ui.reports;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CorrelationReportConfigAutoRegressionListener implements ItemListener
{
  private final CorrelationReport report;
  private final CorrelationReport.Config config;

  CorrelationReportConfigAutoRegressionListener(CorrelationReport.Config config, CorrelationReport report)
  {
    this.config = config;
    this.report = report;
  }

  /**
   * Slope and offset stay locked, but forecast and granularity are opened. Their text fields still
   * follow their own checkboxes.
   */
  public void itemStateChanged(ItemEvent e)
  {
    // The DESELECTED event sent when another regression option takes over is ignored; that
    // option's own listener sets the controls.
    if(e.getStateChange() == ItemEvent.SELECTED)
    {
      // slope and offset are not editable
      config.slopeLabel.setEnabled(false);
      // The labels are disabled and the fields made read-only; the values in the fields are not
      // cleared.
      config.slopeField.setEditable(false);
      config.offsetLabel.setEnabled(false);
      config.offsetField.setEditable(false);

      // allow user to specify
      config.xForecastButton.setEnabled(true);
      config.yForecastButton.setEnabled(true);
      config.forecastEnable.setEnabled(true);
      // The field is editable only while its enable box is ticked, the same rule the forecast
      // checkbox listener applies.
      config.forecastField.setEditable(config.forecastEnable.isSelected());

      // allow user to specify
      config.xGranularityButton.setEnabled(true);
      config.yGranularityButton.setEnabled(true);
      config.incrementLabel.setEnabled(true);
      config.autoGranularity.setEnabled(true);
      // Granularity stays read-only while automatic granularity is ticked, matching the
      // auto-granularity listener.
      config.granularityField.setEditable(!config.autoGranularity.isSelected());
    }
  }
}
