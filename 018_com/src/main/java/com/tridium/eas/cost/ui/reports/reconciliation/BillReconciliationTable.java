/*
 * Report table that shows one reconciliation series through its table model. A new series replaces
 * the model's data and forces a new layout, and only the rate-component column gets a nonzero
 * column weight.
 */
package com.tridium.eas.cost.ui.reports.reconciliation;

import com.tridium.eas.ui.reports.EasReportTable;

import javax.baja.util.Lexicon;

/**
 * Tabular representation of currently selected series
 *
 */
public class BillReconciliationTable extends EasReportTable
{
   public BillReconciliationTable(Lexicon lex)
   {
      super(new BillReconciliationTableModel(lex), false, lex);
   }

   public void setSeries(BillReconciliationSeries series)
   {
      ((BillReconciliationTableModel)getModel()).setSeries(series);
      invalidate();
   }

   protected int getColumnWeight(int col)
   {
      switch(col)
      {
         case BillReconciliationTableModel.INPUT_COL:
            return 1;

         default:
            return 0;
      }
    }
}
