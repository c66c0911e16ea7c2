package com.tridium.eas.ui.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * PointTrendingConfigIntervalListener - updates the lag step and the run report state
 * when the interval changes.
 */
class PointTrendingConfigIntervalListener implements ActionListener
{
    private final PointTrending.Config config;
    private final PointTrending trending;

    PointTrendingConfigIntervalListener(PointTrending.Config config, PointTrending trending)
    { this.config = config; this.trending = trending; }

    /**
     * Both steps run on every action, so Run Report turns on again as soon as the interval becomes
     * positive again.
     */
    public void actionPerformed(ActionEvent e)
    {
        // The lag spinner steps in whole intervals, so it must be updated whenever the interval
        // changes.
        config.correlation2Lag.setStep(config.interval.getValue());
        // The report can run only with a positive interval and at least one input.
        trending.setRunReportEnabled(config.getInterval() > 0 &&
                             trending.getInputList().getModel().getInputCount() > 0);
    }

}
