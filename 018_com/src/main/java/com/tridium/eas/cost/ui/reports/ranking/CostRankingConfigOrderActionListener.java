/*
 * Re-sorts the cost ranking report when the order setting changes, then hands the same series to
 * the chart and table models. Unlike the cost component listener, it sets nothing on the series
 * and leaves the chart title as it is.
 */
package com.tridium.eas.cost.ui.reports.ranking;

import com.tridium.eas.ui.chart.DefaultBarConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CostRankingConfigOrderActionListener implements ActionListener
{

    /**
     *  Create a new action listener
     *
     * @param config Config parent component
     * @param ranking Ranking report
     */
    CostRankingConfigOrderActionListener(CostRanking.Config config, CostRanking ranking)
    {
        this.config = config;
        this.ranking = ranking;
    }

    /**
     *  Handle action events
     *
     * @param ev Action event
     */
    public void actionPerformed(ActionEvent ev)
    {
        // Ignores events during config initialization or when no series exists yet.
        if ((config.initializing) || (ranking.series == null))
            return;
        // Passes all four config settings, not just the order, so the sort matches the rest of the
        // panel.
        ranking.series.sortRanking(config.getOrder(), config.getCostComponent(), config.useCalculated(), config.getResultSize());
        ranking.chart.getModel().setSeries(ranking.series, new DefaultBarConfig(ranking.series), null, null);
        ((CostRankingTableModel)ranking.table.getModel()).setSeries(ranking.series);
        ranking.table.resetSorting();
        ranking.table.invalidate();
    }

    /** config */
    private final CostRanking.Config config;
    /** ranking */
    private final CostRanking ranking;

}
