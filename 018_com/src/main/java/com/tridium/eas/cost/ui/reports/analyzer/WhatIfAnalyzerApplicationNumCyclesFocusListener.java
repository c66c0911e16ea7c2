/*
 * When a component this listener is attached to gains focus, it selects all text in the
 * application's numCyclesField, so typing replaces the existing value.
 */
package com.tridium.eas.cost.ui.reports.analyzer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class WhatIfAnalyzerApplicationNumCyclesFocusListener
        extends FocusAdapter
{
  private final WhatIfAnalyzerApplication application;

  WhatIfAnalyzerApplicationNumCyclesFocusListener(WhatIfAnalyzerApplication application)
  {
    this.application = application;
  }

  public void focusGained(FocusEvent e)
  {
    application.numCyclesField.selectAll();
  }


}
