/*
 * Focus handler for the cycle count field. When focus is lost, it reloads the reconciliation
 * report once if the owner's billingPeriodChanged flag is set.
 */
package com.tridium.eas.cost.ui.reports.comparison;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class RateComparisonApplicationNumCyclesFocusListener extends FocusAdapter {
  private final RateComparisonApplication owner;
  
  RateComparisonApplicationNumCyclesFocusListener(RateComparisonApplication rateComparisonApplication) { this.owner = rateComparisonApplication; }
  
  public void focusGained(FocusEvent ev) { this.owner.billYearTextField.selectAll(); }
  
  public void focusLost(FocusEvent ev) {
    if (this.owner.billingPeriodChanged) {
      // Clearing the shared flag first means that later focus changes or Enter presses do nothing
      // until another edit sets it again.
      this.owner.billingPeriodChanged = false;
      this.owner.loadReconciliationReport(false);
    } 
  }
}
