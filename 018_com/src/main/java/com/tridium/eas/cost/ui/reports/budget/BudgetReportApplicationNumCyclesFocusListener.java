package com.tridium.eas.cost.ui.reports.budget;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

// Selects the whole number of cycles text when the field gains focus.

class BudgetReportApplicationNumCyclesFocusListener extends FocusAdapter
{
   BudgetReportApplicationNumCyclesFocusListener(BudgetReportApplication a_application)
   {
      // Keeps the owning application so the listener can reach its number of cycles field when
      // focus arrives.
      application = a_application;
   }


   public void focusGained(FocusEvent event)
   {
      // Also runs when focus returns from another window, replacing any partial selection with the
      // whole text.
      application.numCyclesField.selectAll();
   }


   private final BudgetReportApplication application;
}
