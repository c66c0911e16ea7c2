package com.tridium.eas.cost.ui.reports.reconciliation;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Reloads the reconciliation report when Enter is pressed after the billing period changed.
 */
class BillReconciliationApplicationBillYearKeyListener extends KeyAdapter
{
   private final BillReconciliationApplication application;

   /* package local */
   BillReconciliationApplicationBillYearKeyListener(BillReconciliationApplication app)
   {
      application = app;
   }

   public void keyPressed(KeyEvent e)
   {
      // Enter alone does nothing when the billing period is unchanged, so pressing it on the same
      // year never reloads the report.
      if ((e.getKeyCode() == KeyEvent.VK_ENTER) && application.billingPeriodChanged)
      {
         // Clearing the flag before reloading means repeated Enter presses trigger no further
         // reloads until the billing period changes again.
         application.billingPeriodChanged = false;
         application.loadReconciliationReport(false);
      }
   }
}
