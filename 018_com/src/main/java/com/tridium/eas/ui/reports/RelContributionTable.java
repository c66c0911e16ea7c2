/*
 * Shows a relative contribution series through a RelContributionTableModel built with the lexicon.
 */
package com.tridium.eas.ui.reports;

import javax.baja.util.Lexicon;

/**
 * The relative contribution table.
 */
@SuppressWarnings("serial")
public class RelContributionTable extends EasReportTable
{
   public RelContributionTable(Lexicon lex)
   {
      super(new RelContributionTableModel(lex), false, lex);
   }

   public void setSeries(RelContributionSeries series)
   {
      ((RelContributionTableModel)getModel()).setSeries(series);
      // invalidate marks the table for a new layout after its model gets the new series.
      invalidate();
   }

   protected int getColumnWeight(int col)
   {
      return col == 0 ? 1 : 0;
   }
}
