package com.tridium.eas.ui.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * PointTrendingConfigNormalizationListener - refreshes the enabled states of the input list.
 */
class PointTrendingConfigNormalizationListener implements ActionListener
{
    private final PointTrending.Config config;
    private final PointTrending trending;

    PointTrendingConfigNormalizationListener(PointTrending.Config config, PointTrending trending)
    { this.config = config; this.trending = trending; }

    /**
     * The config is not read here; only the input list's enabled states are recomputed.
     */
    public void actionPerformed(ActionEvent e)
    { trending.refreshInputListEnabledStates(); }

}
