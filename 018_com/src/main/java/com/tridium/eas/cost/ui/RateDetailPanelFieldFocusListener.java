package com.tridium.eas.cost.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;

/**
 * Focus listener that scrolls the detail panel's upper scroll pane so a newly focused component is
 * shown; the event source must be a JComponent or the cast fails.
 */
class RateDetailPanelFieldFocusListener
    extends FocusAdapter
{
    private final RateDetailPanel panel;

    RateDetailPanelFieldFocusListener(RateDetailPanel panel)
    {
        this.panel = panel;
    }

    /** 
      * As we give focus to an input field, 
      * we need to scroll the scroll pane so the field is visible.
      */
    public void focusGained(FocusEvent e)
    {
        // Cast is unchecked, so attach this listener only to JComponent sources.
        JComponent c = (JComponent)e.getSource();
        // Focus can also return from another window, so the field is scrolled into view again
        // then.
        panel.upperPanelScrollPane.makeVisible(c);
    }
}
