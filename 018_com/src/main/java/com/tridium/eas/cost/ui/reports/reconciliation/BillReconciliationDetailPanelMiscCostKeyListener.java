/*
 * Pressing Enter in the misc cost field commits an edit. It recomputes the selected
 * reconciliation's totals and, unless the chart type is negative, its contribution chart, then
 * clears the edit flag.
 */
package com.tridium.eas.cost.ui.reports.reconciliation;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class BillReconciliationDetailPanelMiscCostKeyListener extends KeyAdapter
{
   private final BillReconciliationDetailPanel panel;

   /* package local */
   BillReconciliationDetailPanelMiscCostKeyListener(BillReconciliationDetailPanel panel)
   {
      this.panel = panel;
   }

   public void keyPressed(KeyEvent e)
   {
      if (e.getKeyCode() != KeyEvent.VK_ENTER)
         return;

      // Other keys return above, and Enter with no pending change does nothing, so repeated Enter
      // presses recompute only once per edit.
      if (!panel.changeOccurred) return;

      panel.computeTotals(panel.currentSelectedReconciliation);
      if (panel.currentChartType >= 0)
         panel.componentDetails.setContributionChartEditorValue(panel.currentSelectedReconciliation, panel.currentChartType);

      panel.changeOccurred = false;
   }

}
