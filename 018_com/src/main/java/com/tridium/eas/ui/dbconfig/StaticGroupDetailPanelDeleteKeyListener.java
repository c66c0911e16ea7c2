package com.tridium.eas.ui.dbconfig;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Removes selected group members when delete key pressed.
 */
class StaticGroupDetailPanelDeleteKeyListener extends KeyAdapter
{
    private final StaticGroupDetailPanel panel;
    
    StaticGroupDetailPanelDeleteKeyListener( StaticGroupDetailPanel panel )
    {
        this.panel = panel;
    }

    /**
     * Only the key code is checked, so modifier keys held with Delete still remove members.
     */
    public void keyPressed( KeyEvent key )
    {
        // Backspace is treated the same as Delete.
        if ( key.getKeyCode() == KeyEvent.VK_DELETE ||
             key.getKeyCode() == KeyEvent.VK_BACK_SPACE )
            panel.removeMembers();
    }
}
