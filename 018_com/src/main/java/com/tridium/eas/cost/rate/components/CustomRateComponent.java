/*
 * Contract for rate components that supply their own editing and reporting support. It covers
 * optional rate schedule access, a flag for an advanced property sheet, building and loading a
 * Swing editor through a RateComponentDetailPanel, and a hook that adds reconciliation details to
 * a JPanel laid out with GridBagConstraints.
 */
package com.tridium.eas.cost.rate.components;

import com.tridium.eas.cost.datatypes.RateSchedule;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.cost.ui.RateComponentDetailPanel;

import java.awt.GridBagConstraints;

import javax.baja.util.Lexicon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public interface CustomRateComponent {

  public boolean supportsRateSchedule();
  public RateSchedule getRateSchedule();
  public void setRateSchedule(RateSchedule rateSchedule);
  /**
   * If true, the component may contain an advanced property sheet.
   */
  public boolean supportsAdvancedProperties();
  public JComponent buildComponentEditor(RateComponentDetailPanel returnPanel, Lexicon lexicon);
  public void loadComponentEditor(CustomRateComponent rateComponent);
  public void buildReconciliationDetails(ReconciliationRow rr,JPanel returnPanel, GridBagConstraints constraints, Lexicon lexicon);
  
}
