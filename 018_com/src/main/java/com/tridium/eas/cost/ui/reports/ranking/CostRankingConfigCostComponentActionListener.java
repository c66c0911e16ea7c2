/*
 * Rebuilds the cost ranking report when the chosen cost component changes. It stores the new
 * component on the shared series and re-sorts it with all current config settings. It then
 * retitles the chart and hands that same series to both the chart and table models.
 */
package com.tridium.eas.cost.ui.reports.ranking;

import com.tridium.eas.ui.chart.DefaultBarConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CostRankingConfigCostComponentActionListener implements ActionListener
{

    /**
     *  Create a new action listener
     *
     * @param config Config parent component
     * @param ranking Ranking report
     */
    CostRankingConfigCostComponentActionListener(CostRanking.Config config, CostRanking ranking)
    {
        this.config = config;
        this.ranking = ranking;
    }

    /**
     *  Handle action events
     *
     * @param ev ActionEvent
     */
    public void actionPerformed(ActionEvent ev)
    {
        // Skips events fired while the config is being filled in, and before any series has been
        // loaded.
        if ((config.initializing) || (ranking.series == null))
            return;
        ranking.series.setCostComponent(config.getCostComponent());
        ranking.series.sortRanking(config.getOrder(), config.getCostComponent(), config.useCalculated(), config.getResultSize());
        ranking.setChartTitle();
        ranking.chart.getModel().setSeries(ranking.series, new DefaultBarConfig(ranking.series), null, null);
        ((CostRankingTableModel)ranking.table.getModel()).setSeries(ranking.series);
        // Clears any column sorting on the table after its model gets the re-sorted series.
        ranking.table.resetSorting();
        ranking.table.invalidate();
    }

    /** config */
    private final CostRanking.Config config;
    /** ranking */
    private final CostRanking ranking;

}
