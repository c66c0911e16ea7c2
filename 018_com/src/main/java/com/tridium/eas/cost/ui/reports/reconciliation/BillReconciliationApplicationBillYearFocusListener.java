package com.tridium.eas.cost.ui.reports.reconciliation;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Selects the bill year on focus and reloads the report on focus loss if the billing period changed.
 */
class BillReconciliationApplicationBillYearFocusListener extends FocusAdapter
{
   private final BillReconciliationApplication application;

   /* package local */
   BillReconciliationApplicationBillYearFocusListener(BillReconciliationApplication app)
   {
      application = app;
   }

   public void focusGained(FocusEvent e)
   {
      // Selecting all lets typing replace the year instead of appending to it.
      application.billYearTextField.selectAll();
   }

   public void focusLost(FocusEvent e)
   {
      // Only a changed billing period reloads the report, so tabbing through the year field leaves
      // it as it is.
      if (application.billingPeriodChanged)
      {
         // Clearing the flag first keeps a focus loss after an Enter-triggered reload from loading
         // the report a second time.
         application.billingPeriodChanged = false;
         application.loadReconciliationReport(false);
      }
   }
}
