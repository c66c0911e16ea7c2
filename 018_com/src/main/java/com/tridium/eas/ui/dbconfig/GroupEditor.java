package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.Group;

/**
 * This is the interface for an editor that manages a group along with 
 * receiving goup's changes and cancels.
 */

public interface GroupEditor 
{
    public void addEasEditorListener(EasEditorListener listener);
    public void removeEasEditorListener(EasEditorListener listener);
    public void cancelGroupEditing();
    public Group getGroupEditorValue();
    /**
     * Returns false when the user chooses to keep editing.
     */
    public boolean stopGroupEditing(boolean saveAllowed);
    public void setGroupEditorValue(Group group);
    
    /**
     * The user started editing a group.
     */
    public void startGroupEditing();
}
