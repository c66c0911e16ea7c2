package com.tridium.eas.cost.ui.reports.budget;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

// Selects the whole bill year text when the field gains focus.

class BudgetReportApplicationBillYearFocusListener extends FocusAdapter
{
   BudgetReportApplicationBillYearFocusListener(BudgetReportApplication a_application)
   {
      // Keeps the owning application so the listener can reach its bill year field when focus
      // arrives.
      application = a_application;
   }


   public void focusGained(FocusEvent event)
   {
      // Also runs when focus returns from another window, replacing any partial selection with the
      // whole text.
      application.billYearTextField.selectAll();
   }


   private final BudgetReportApplication application;
}
