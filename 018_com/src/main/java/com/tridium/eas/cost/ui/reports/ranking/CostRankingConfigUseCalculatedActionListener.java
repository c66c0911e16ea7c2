/*
 * Refreshes the cost ranking report when the use-calculated setting changes. The flag is stored on
 * the series, and the series is re-sorted with all config settings. The chart title, chart and
 * table are then updated from it.
 */
package com.tridium.eas.cost.ui.reports.ranking;

import com.tridium.eas.ui.chart.DefaultBarConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CostRankingConfigUseCalculatedActionListener implements ActionListener
{

    CostRankingConfigUseCalculatedActionListener(CostRanking.Config config, CostRanking ranking)
    {
        this.config = config;
        this.ranking = ranking;
    }

    public void actionPerformed(ActionEvent ev)
    {
        // Same guard as the other config listeners: no work during initialization or without a
        // series.
        if ((config.initializing) || (ranking.series == null))
            return;
        ranking.series.setUseCalculated(config.useCalculated());
        ranking.series.sortRanking(config.getOrder(), config.getCostComponent(), config.useCalculated(), config.getResultSize());
        ranking.setChartTitle();
        ranking.chart.getModel().setSeries(ranking.series, new DefaultBarConfig(ranking.series), null, null);
        ((CostRankingTableModel)ranking.table.getModel()).setSeries(ranking.series);
        ranking.table.resetSorting();
        ranking.table.invalidate();
    }

    private final CostRanking.Config config;
    private final CostRanking ranking;

}
