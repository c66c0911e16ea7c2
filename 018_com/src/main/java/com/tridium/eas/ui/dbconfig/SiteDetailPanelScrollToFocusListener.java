package com.tridium.eas.ui.dbconfig;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;

/**
 * Assures visibility (by scrolling if necessary) of component that has 
 * gained focus.
 */
class SiteDetailPanelScrollToFocusListener extends FocusAdapter
{
    private final SiteDetailPanel panel;
    
    SiteDetailPanelScrollToFocusListener( SiteDetailPanel panel )
    {
        this.panel = panel;
    }

    /**
     * Clearing the table selection first lets the focused site field be edited. Scrolling then
     * brings the focused field into view.
     */
    public void focusGained(FocusEvent e)
    {
        // clear any selection in the site properties table to allow editing of
        // a site field
        //
        panel.getPropertiesTable().clearSelection();
            
        // The cast requires this listener to be added only to JComponents; any other source throws
        // ClassCastException.
        JComponent comp = ( JComponent ) e.getSource();
        panel.upperPanelScrollPane.makeVisible( comp );
    }
}
