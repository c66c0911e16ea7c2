/*
 * When a component this listener is attached to gains focus, it selects all text in the
 * application's billYearTextField, so typing replaces the existing value.
 */
package com.tridium.eas.cost.ui.reports.analyzer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class WhatIfAnalyzerApplicationBillYearFocusListener
        extends FocusAdapter
{
  private final WhatIfAnalyzerApplication application;

  WhatIfAnalyzerApplicationBillYearFocusListener(WhatIfAnalyzerApplication application)
  {
    this.application = application;
  }

  public void focusGained(FocusEvent e)
  {
    application.billYearTextField.selectAll();
  }


}
