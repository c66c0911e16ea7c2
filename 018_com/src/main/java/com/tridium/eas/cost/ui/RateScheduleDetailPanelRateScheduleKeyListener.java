/*
 * Maps keys pressed on the rate schedule view to RateScheduleDetailPanel create, delete, copy and
 * paste actions. It uses the same CreateARateApplication.clipboard as the rate component key
 * listener.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.cost.datatypes.RateSchedule;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class RateScheduleDetailPanelRateScheduleKeyListener
    extends KeyAdapter
{
    private final RateScheduleDetailPanel panel;

    RateScheduleDetailPanelRateScheduleKeyListener(RateScheduleDetailPanel panel)
    {
        this.panel = panel;
    }

    /** 
     * If we press insert or delete then add or delete rate schedules.
     */
    public void keyPressed(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_INSERT)
            panel.createRateSchedule();
        else if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
            panel.deleteRateSchedule();
        else if (e.getKeyCode() == KeyEvent.VK_C && e.isControlDown())
            panel.copyRateSchedule();
        else if (e.getKeyCode() == KeyEvent.VK_V && e.isControlDown())
            if (CreateARateApplication.clipboard != null && CreateARateApplication.clipboard instanceof RateSchedule)
                if (panel.canAddSchedule())
                    panel.pasteRateSchedule();
    }
}
