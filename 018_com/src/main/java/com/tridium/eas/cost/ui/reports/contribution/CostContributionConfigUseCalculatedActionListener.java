/*
 * Reacts to the use-calculated toggle in the cost contribution config by rebuilding the chart and
 * table from the contribution's shared series. The series is switched to calculated or
 * non-calculated values and re-ranked by total cost. Then the chart title, chart model and table
 * model are refreshed from it. Finally the table's sorting, header renderers and visible columns
 * are reset, and the table is relaid out.
 */
package com.tridium.eas.cost.ui.reports.contribution;

import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.ui.chart.DefaultBarConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CostContributionConfigUseCalculatedActionListener implements ActionListener {
  private final CostContribution contribution;
  private final CostContribution.Config config;
  
  CostContributionConfigUseCalculatedActionListener (final CostContribution.Config config, final CostContribution contribution) {
    this.config = config;
    this.contribution = contribution;
  }
  public void actionPerformed(final ActionEvent event) {
    // This returns early while the config is still being set up or before any series exists, so no
    // chart or table model is ever built from a null series.
    if ((config.initializing) || (contribution.series == null)) {
      return;
    } 
    contribution.series.setUseCalculated(config.useCalculated());
    contribution.series.sortRanking(ReconciliationReport.TOTAL_COST, config.useCalculated());
    contribution.setChartTitle();
    contribution.chart.getModel().setSeries(contribution.series, new DefaultBarConfig(contribution.series), null, null);
    ((CostContributionTableModel)contribution.table.getModel()).setSeries(contribution.series);
    contribution.table.resetSorting();
    // Columns 0 through 8 each get a fresh header renderer. That renderer draws a color swatch
    // only on columns 1 to 7.
    for (int i = 0; i <= 8; ++i) {
      contribution.table.getColumnModel().getColumn(i).setHeaderRenderer(new CostContributionHeaderCellRenderer());
    } 
    contribution.table.getTableHeader().repaint();
    ((CostContributionTableModel)contribution.table.getModel()).hideUnusedColumns(contribution.table);
    contribution.table.revalidate();
  }
}
