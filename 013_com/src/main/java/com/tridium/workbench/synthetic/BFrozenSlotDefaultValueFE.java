/*
 * A field editor that wraps a second field editor chosen to fit the value's type, inside a border
 * pane. doLoadValue builds the pane and the inner editor. The update action, fired with an event
 * from a BTypeSpecFE, replaces the inner editor with one for a fresh instance of the chosen type.
 * Saving returns whatever the inner editor holds. The inner editor's pluginModified is linked to
 * this plugin's setModified, so edits inside it mark this editor modified.
 */
package com.tridium.workbench.synthetic;

import com.tridium.workbench.fieldeditors.BTypeSpecFE;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BFrozenSlotDefaultValueFE extends BWbFieldEditor
{  
  // public void update(BWidgetEvent)
  public static final Action update = newAction(0, new BWidgetEvent(), null);

  public void update(BWidgetEvent event)
  {
    // Dispatches through the action framework, which ends up in doUpdate.
    invoke(update, event, null);
  }
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFrozenSlotDefaultValueFE.class);
  
  // Rebuilds the value editor from the type spec chosen in the event's editor.
  public void doUpdate(BWidgetEvent event, Context context)
  {
    try {
      	// The event's widget must be a BTypeSpecFE; getInstance on its saved BTypeSpec supplies a
      	// default instance of the newly chosen type.
      	BObject value    = ((BTypeSpec)((BTypeSpecFE)event.getWidget()).saveValue(context)).getInstance();
	      fieldEditor    = BWbFieldEditor.makeFor(value);
	      fieldEditor.loadValue(value, context);
        // Reuses the pane built in doLoadValue, so a value must have been loaded first; otherwise
        // the failure is caught below and the editor is hidden.
        pane.setContent(fieldEditor);
	      linkTo(fieldEditor, BWbFieldEditor.pluginModified, BWbPlugin.setModified);
	      
	      // Marked modified because switching the type changes the value that will be saved.
	      setModified();
	      setVisible(true);
    } catch (Exception e) {
	      // Any failure while building the editor hides this editor rather than leaving a partial
	      // one showing.
	      setVisible(false);
	      e.printStackTrace();
    }
  }

  protected void doLoadValue(BObject value, Context context) throws Exception
  {        
    try {
      fieldEditor    = BWbFieldEditor.makeFor(value);
      fieldEditor.loadValue(value, context);
      	// A new border pane is built on each load and kept in pane for later doUpdate calls.
      	this.setContent(pane = new BBorderPane());
        pane.setContent(fieldEditor);
      linkTo(fieldEditor, BWbFieldEditor.pluginModified, BWbPlugin.setModified);
      
      setModified();
      setVisible(true);
    } catch (Exception e) {
      setVisible(false);
      e.printStackTrace();
    }
    
  }
  
  protected BObject doSaveValue(BObject oldValue, Context context) throws CannotSaveException, Exception {
    // oldValue is ignored; the result comes entirely from the inner editor.
    return fieldEditor.saveValue(context);
  }
  
  BBorderPane pane;
  BWbFieldEditor fieldEditor;
}
