/*
 * Key handler for the bill year field. It reloads the reconciliation report when Enter is pressed,
 * but only after the owner's billingPeriodChanged flag has been set.
 */
package com.tridium.eas.cost.ui.reports.comparison;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class RateComparisonApplicationBillYearKeyListener extends KeyAdapter {
  private final RateComparisonApplication owner;
  
  RateComparisonApplicationBillYearKeyListener(RateComparisonApplication rateComparisonApplication) { this.owner = rateComparisonApplication; }
  
  public void keyPressed(KeyEvent ev) {
    // Enter key reloads the report when the billing period was edited
    if (ev.getKeyCode() == 10)
      if (this.owner.billingPeriodChanged) {
        // The flag is shared with the focus listeners. Resetting it here stops the field's next
        // focus loss from loading the same report a second time.
        this.owner.billingPeriodChanged = false;
        this.owner.loadReconciliationReport(false);
      }  
  }
}
