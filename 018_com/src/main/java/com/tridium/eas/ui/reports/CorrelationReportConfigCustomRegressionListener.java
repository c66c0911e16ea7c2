package com.tridium.eas.ui.reports;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CorrelationReportConfigCustomRegressionListener implements ItemListener
{
  private final CorrelationReport report;
  private final CorrelationReport.Config config;

  CorrelationReportConfigCustomRegressionListener(CorrelationReport.Config config, CorrelationReport report)
  {
    this.config = config;
    this.report = report;
  }

  /**
   * This option unlocks slope and offset as well as the forecast and granularity controls.
   */
  public void itemStateChanged(ItemEvent e)
  {
    // Only SELECTED acts, so the DESELECTED event from the option being left does not undo these
    // settings.
    if(e.getStateChange() == ItemEvent.SELECTED)
    {
      // allow user to specify
      config.slopeLabel.setEnabled(true);
      // Unlike the automatic option, slope and offset become editable here.
      config.slopeField.setEditable(true);
      config.offsetLabel.setEnabled(true);
      config.offsetField.setEditable(true);

      // allow user to specify
      config.xForecastButton.setEnabled(true);
      config.yForecastButton.setEnabled(true);
      config.forecastEnable.setEnabled(true);
      // The forecast field follows its enable box, as the forecast checkbox listener does.
      config.forecastField.setEditable(config.forecastEnable.isSelected());

      // allow user to specify
      config.xGranularityButton.setEnabled(true);
      config.yGranularityButton.setEnabled(true);
      config.incrementLabel.setEnabled(true);
      config.autoGranularity.setEnabled(true);
      // Inverted: the field is editable only while automatic granularity is off.
      config.granularityField.setEditable(!config.autoGranularity.isSelected());
    }
  }
}
