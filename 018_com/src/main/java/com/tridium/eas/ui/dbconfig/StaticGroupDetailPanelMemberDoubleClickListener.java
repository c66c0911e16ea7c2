package com.tridium.eas.ui.dbconfig;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Navigates to selected group member when user double-clicks on group member
 * in list.
 */
class StaticGroupDetailPanelMemberDoubleClickListener extends MouseAdapter
{
    private final StaticGroupDetailPanel panel;
    
    StaticGroupDetailPanelMemberDoubleClickListener( StaticGroupDetailPanel panel )
    {
        this.panel = panel;
    }

    public void mouseClicked( MouseEvent e )
    {
        // Navigation is suppressed while the group has unsaved changes. A double-click on empty
        // space yields index -1 and is ignored.
        if ( e.getClickCount() > 1 && !panel.groupIsDirty() )
        {
            // JList.locationToIndex returns the nearest cell, so a click below the last member
            // gives that member's index.
            int index = panel.currentMembersList.locationToIndex( e.getPoint() );
            
            if ( index >= 0 ) panel.navigator.navigateTo(
                panel.currentMembersList.getModel().getElementAt( index ) );
        }
    }
}
