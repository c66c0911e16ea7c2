/*
 * Keeps the detail panel's totals in step with the misc cost field. On focus gain the field's text
 * is selected through the panel's deferred select. On focus loss after an edit, the totals are
 * recomputed and so is the contribution chart, unless the chart type is negative.
 */
package com.tridium.eas.cost.ui.reports.reconciliation;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class BillReconciliationDetailPanelMiscCostFocusListener extends FocusAdapter
{
   private final BillReconciliationDetailPanel panel;

   /* package local */
   BillReconciliationDetailPanelMiscCostFocusListener(BillReconciliationDetailPanel panel)
   {
      this.panel = panel;
   }

   public void focusGained(FocusEvent e)
   {
      panel.selectItLater(panel.miscCostTextField);
   }

   public void focusLost(FocusEvent e)
   {
      if (!panel.changeOccurred) return;

      panel.computeTotals(panel.currentSelectedReconciliation);
      if (panel.currentChartType >= 0)
         panel.componentDetails.setContributionChartEditorValue(panel.currentSelectedReconciliation, panel.currentChartType);

      // The flag is cleared last, so another focus loss without a new edit recomputes nothing.
      panel.changeOccurred = false;
   }

}
