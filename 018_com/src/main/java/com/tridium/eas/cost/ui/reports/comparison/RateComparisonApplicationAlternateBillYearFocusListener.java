/*
 * Focus handler for the owner's alternate bill year field: when the field gains focus, all of its
 * text is selected so that typing replaces the old year.
 */
package com.tridium.eas.cost.ui.reports.comparison;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class RateComparisonApplicationAlternateBillYearFocusListener extends FocusAdapter {
  private final RateComparisonApplication owner;
  
  RateComparisonApplicationAlternateBillYearFocusListener(RateComparisonApplication rateComparisonApplication) { this.owner = rateComparisonApplication; }
  
  public void focusGained(FocusEvent ev) { this.owner.alternateBillYearTextField.selectAll(); }
}
