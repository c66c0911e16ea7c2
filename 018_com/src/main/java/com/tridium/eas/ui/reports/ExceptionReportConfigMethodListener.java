package com.tridium.eas.ui.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Changes the limit fields to match the comparison method. The bit groups are tested in order: 0xc
 * (threshold), then 0xc0 (range), then 3. The first group that matches wins.
 */
class ExceptionReportConfigMethodListener implements ActionListener
{
  private final ExceptionReport report;
  private final ExceptionReport.Config config;

  ExceptionReportConfigMethodListener(ExceptionReport.Config config, ExceptionReport report)
  {
    this.config = config;
    this.report = report;
  }

  public void actionPerformed(ActionEvent actionEvent)
  {
    // Threshhold
    if((config.getComparisonMethod() & 0xc) > 0)
    {
      // Threshold mode shows one percent field with a default of 15.0 and hides the upper field.
      config.lowerLimitLabel.setText(new StringBuffer().append(config.report.lex.getText("threshhold")).append(" ").
                                                   append(config.report.lex.getText("%")).toString());
      // The default overwrites whatever lower limit was typed before the method changed.
      config.lowerLimitTextBox.setText(15.0f);
      // The label reads the threshold word and a percent sign, joined by one space.
      config.upperLimitLabel.setVisible(false);
      config.upperLimitTextBox.setVisible(false);
      config.lowerLimitLabel.setVisible(true);
      config.lowerLimitTextBox.setVisible(true);
    }

    // Range
    else if((config.getComparisonMethod() & 0xc0) > 0)
    {
      // Range mode shows both fields and resets them to 0.0.
      config.lowerLimitLabel.setText(config.report.lex.getText("range"));
      // Only the lower label text is changed; the upper label keeps its text.
      config.upperLimitLabel.setVisible(true);
      config.upperLimitTextBox.setVisible(true);
      config.lowerLimitLabel.setVisible(true);
      config.lowerLimitTextBox.setVisible(true);
      // Both limits are reset, so no limit carries over from a previous method.
      config.lowerLimitTextBox.setText(0.0f);
      config.upperLimitTextBox.setText(0.0f);
    }

    else if((config.getComparisonMethod() & 3) > 0)
    {
      // Under bits 3 no limit fields are used, so all of them are hidden.
      config.upperLimitLabel.setVisible(false);
      config.upperLimitTextBox.setVisible(false);
      config.lowerLimitLabel.setVisible(false);
      config.lowerLimitTextBox.setVisible(false);
    }

    // Every change of method selects both limit checkboxes again, whichever branch ran.
    config.upperLimitCheckBox.setSelected(true);
    // If the method has none of the tested bits, field visibility is left as it was, but both
    // checkboxes are still selected.
    config.lowerLimitCheckBox.setSelected(true);
  }
}
