/*
 * Maps keys pressed on a rate component view to RateDetailPanel actions, and shares its copy
 * buffer, CreateARateApplication.clipboard, with the rate schedule key listener.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.cost.rate.components.RateComponent;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class RateDetailPanelRateComponentKeyListener
    extends KeyAdapter
{
    private final RateDetailPanel panel;

    RateDetailPanelRateComponentKeyListener(RateDetailPanel panel)
    {
        this.panel = panel;
    }

    /** 
     * Delete or backspace deletes the rate component, Ctrl+C copies it
     * and Ctrl+V pastes a rate component from the clipboard.
     */
    public void keyPressed(KeyEvent e)
    {
        // Only the first matching test acts. Ctrl+V does nothing unless the clipboard holds a
        // RateComponent, so a copied rate schedule is never pasted here.
        if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
            panel.deleteRateComponent();
        else if (e.getKeyCode() == KeyEvent.VK_C && e.isControlDown())
            panel.copyRateComponent();
        else if (e.getKeyCode() == KeyEvent.VK_V && e.isControlDown())
            if (CreateARateApplication.clipboard != null && CreateARateApplication.clipboard instanceof RateComponent)
                panel.pasteRateComponent();
    }
}
