/*
 * Re-sorts the cost ranking report when the result size field loses focus, using the same refresh
 * steps as the order listener.
 */
package com.tridium.eas.cost.ui.reports.ranking;

import com.tridium.eas.ui.chart.DefaultBarConfig;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class CostRankingConfigResultSizeFocusListener extends FocusAdapter
{

    CostRankingConfigResultSizeFocusListener(CostRanking.Config config, CostRanking ranking)
    {
        this.config = config;
        this.ranking = ranking;
    }

    public void focusLost(FocusEvent ev)
    {
        // Does nothing while the config is initializing or before a series is loaded.
        if ((config.initializing) || (ranking.series == null))
            return;
        ranking.series.sortRanking(config.getOrder(), config.getCostComponent(), config.useCalculated(), config.getResultSize());
        ranking.chart.getModel().setSeries(ranking.series, new DefaultBarConfig(ranking.series), null, null);
        ((CostRankingTableModel)ranking.table.getModel()).setSeries(ranking.series);
        ranking.table.resetSorting();
        ranking.table.invalidate();
    }

    private final CostRanking.Config config;
    private final CostRanking ranking;

}
