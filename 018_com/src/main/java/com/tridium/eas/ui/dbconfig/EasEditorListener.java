package com.tridium.eas.ui.dbconfig;

import java.util.EventObject;

/**
 *  This is an interface implemented by classes that wish to 
 *  receive updates when an object is edited.
 */

public interface EasEditorListener {
    /**
     * The user started editing an object.
     */
    public void editingStarted(EventObject e);
    
    /**
     * The user stopped editing an object without cancelling.
     */
    public void editingStopped(EventObject e);
    
    /**
     * The user cancelled editing an object.
     */ 
    public void editingCancelled(EventObject e);
    
    /**
     * The user deleted the object being edited.
     */
    public void editingDeleted(EventObject e);
}
