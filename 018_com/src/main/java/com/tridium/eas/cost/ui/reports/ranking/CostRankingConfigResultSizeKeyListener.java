package com.tridium.eas.cost.ui.reports.ranking;

import com.tridium.eas.ui.chart.DefaultBarConfig;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Same refresh as the action listener, but fired from the keyboard so typing a value and pressing
 * Enter re-ranks without leaving the field.
 */
class CostRankingConfigResultSizeKeyListener extends KeyAdapter
{
    /**
     * Create a new key listener
     *
     * @param config Config parent component
     * @param ranking Ranking report
     */
    CostRankingConfigResultSizeKeyListener(CostRanking.Config config, CostRanking ranking)
    {
        this.config = config;
        this.ranking = ranking;
    }

    /**
     *  Handle key pressed events
     *
     * @param ev Key event
     */
    public void keyPressed(KeyEvent ev)
    {
        // trigger action on enter-key
        if (ev.getKeyCode() == KeyEvent.VK_ENTER)
        {
            // Ignore Enter while the panel is initializing or no series exists yet; other keys
            // fall through to the adapter's empty handling.
            if ((config.initializing) || (ranking.series == null))
                return;
            // Sorting must finish before the chart and table receive the series, because both read
            // its current order.
            ranking.series.sortRanking(config.getOrder(), config.getCostComponent(), config.useCalculated(), config.getResultSize());
            ranking.chart.getModel().setSeries(ranking.series, new DefaultBarConfig(ranking.series), null, null);
            ((CostRankingTableModel)ranking.table.getModel()).setSeries(ranking.series);
            // Resetting sorting after setSeries keeps an earlier column sort from reordering the
            // new ranking.
            ranking.table.resetSorting();
            // invalidate only marks the table stale; layout follows on a later validate, so the
            // new rows and sizes show only then.
            ranking.table.invalidate();
        }
    }

    /** config */
    private final CostRanking.Config config;
    /** ranking */
    private final CostRanking ranking;

}
