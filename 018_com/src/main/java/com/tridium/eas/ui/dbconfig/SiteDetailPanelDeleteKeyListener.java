package com.tridium.eas.ui.dbconfig;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.Meter;

/**
 * Deletes selected data point/meter when delete key pressed.
 */
class SiteDetailPanelDeleteKeyListener extends KeyAdapter
{
    private final SiteDetailPanel panel;
    
    SiteDetailPanelDeleteKeyListener( SiteDetailPanel panel )
    {
        this.panel = panel;
    }

    public void keyPressed( KeyEvent e )
    {
        // Backspace is treated the same as Delete. When neither a data point nor a meter is
        // selected, the key does nothing.
        if ( e.getKeyCode() == KeyEvent.VK_DELETE ||
             e.getKeyCode() == KeyEvent.VK_BACK_SPACE )
        {
            // A data point selection is checked first, so when both kinds are selected only the
            // data point is deleted.
            if ( panel.dpTree.isSelected( DataPoint.class ) )
                panel.deleteDataPoint();
            else if ( panel.dpTree.isSelected( Meter.class ) )
                panel.deleteMeter();
        }
    }
}
