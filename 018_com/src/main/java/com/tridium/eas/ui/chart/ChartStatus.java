package com.tridium.eas.ui.chart;

/**
 * Lets chart code show and clear a status message for the user.
 */
public interface ChartStatus
{
    /**
     * Set status text to be displayed to the user.
     * @param s The status text.
     */
    public void setStatus(String s);

    /** Clear status text, if any. */
    public void clearStatus();
}
