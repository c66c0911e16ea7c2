package com.tridium.eas.ui.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * PointTrendingConfigClosure2 - refreshes the enabled states of the input list.
 */
class PointTrendingConfigClosure2 implements ActionListener
{
    private final PointTrending.Config config;
    private final PointTrending trending;

    PointTrendingConfigClosure2(PointTrending.Config config, PointTrending trending)
    { this.config = config; this.trending = trending; }

    public void actionPerformed(ActionEvent e)
    { trending.refreshInputListEnabledStates(); }

}
