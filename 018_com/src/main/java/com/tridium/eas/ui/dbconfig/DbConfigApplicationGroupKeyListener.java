package com.tridium.eas.ui.dbconfig;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/*
 * Key handler for the groups: INSERT adds a group, DELETE or BACKSPACE removes the group
 */
class DbConfigApplicationGroupKeyListener extends KeyAdapter {
    private final DbConfigApplication application;
    
    DbConfigApplicationGroupKeyListener(DbConfigApplication application) {
        this.application = application;
    }
    
    /**
     * Only the key code is checked, so Shift or Ctrl held with these keys still triggers the
     * action. Any other key is ignored.
     */
    public void keyPressed(KeyEvent event) {
        // The panel is read through the application on each key press, not captured when the
        // listener is made.
        if (event.getKeyCode() == KeyEvent.VK_INSERT)
            application.groupDetailsPanel.addGroup();
        else if (event.getKeyCode() == KeyEvent.VK_DELETE || 
            event.getKeyCode() == KeyEvent.VK_BACK_SPACE)
            application.groupDetailsPanel.deleteGroup();
    }
}
