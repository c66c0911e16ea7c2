package com.tridium.eas.ui.chart;

/**
 * Interface for notification of chart model updates.
 */
public interface ChartModelListener
{
    /**
     * Called once for each delivered event; while updates are held, a listener may receive a
     * merged event or a rebuild instead of each separate change.
     */
    public void chartModified(ChartEvent e);
}
