package com.tridium.eas.cost.ui.reports.contribution;

import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.ui.chart.DefaultBarConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CostContributionConfigClosure implements ActionListener {
  private final CostContribution contribution;
  private final CostContribution.Config config;
  
  CostContributionConfigClosure (final CostContribution.Config config, final CostContribution contribution) {
    this.config = config;
    this.contribution = contribution;
  }
  public void actionPerformed(final ActionEvent event) {
    // Ignores events fired while the config is still initializing, and ignores them when there is
    // no series loaded yet.
    if ((config.initializing) || (config.contribution.series == null)) {
      return;
    } 
    config.contribution.series.setUseCalculated(config.useCalculated());
    // Ranks by total cost using the same calculated-or-not choice just set on the series.
    config.contribution.series.sortRanking(ReconciliationReport.TOTAL_COST, config.useCalculated());
    config.contribution.setChartTitle();
    config.contribution.chart.getModel().setSeries(config.contribution.series, new DefaultBarConfig(config.contribution.series), null, null);
    ((CostContributionTableModel)config.contribution.table.getModel()).setSeries(config.contribution.series);
    // The table model gets the new series before its sorting is reset.
    config.contribution.table.resetSorting();
    // Columns 0 through 8 get the header renderer, so the table must have at least nine columns.
    for (int i = 0; i <= 8; ++i) {
      config.contribution.table.getColumnModel().getColumn(i).setHeaderRenderer(new CostContributionHeaderCellRenderer());
    } 
    config.contribution.table.getTableHeader().repaint();
    ((CostContributionTableModel)config.contribution.table.getModel()).hideUnusedColumns(config.contribution.table);
    config.contribution.table.revalidate();
  }
}
