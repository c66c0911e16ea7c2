package com.tridium.workbench.px;

import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * PxEditorApi provides access to the Px Editor API.
 * The implementation of the PxEditorApi is dynamically
 * loaded using Sys.newInstance with type pxEditor:PxEditorUtil.
 */
public abstract class PxEditorApi
{     
  /**
   * Factory to make instance of PxEditorApi.
   */
  public static PxEditorApi make()
  { 
    try
    {
      // The implementation is created by module and class name, so this module has no compile-time
      // dependency on the editor.
      return (PxEditorApi)Sys.newInstance("pxEditor", "com.tridium.px.editor.PxEditorUtil"); 
    }
    catch(Exception e) { throw new BajaRuntimeException(e); } 
  }
  
  /**
   * Workbench command to open Px Editor "New View" dialog.
   */ 
  public static class NewViewCommand extends Command
  { 
    public NewViewCommand(BWidget owner, BComponent component) 
    {
      super(owner, UiLexicon.bajaui(), "view.newView"); 
      this.component = component;
    }
    
    /**
     * A new editor instance is created on every invocation; the command returns no artifact, so it
     * offers no undo.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      PxEditorApi.make().newView(getOwner(), component);                  
      return null;           
    }
      
    BComponent component;
  }
  
  /**
   * Opens a workbench dialog to create a Px file for the
   * specified component.
   */
  public abstract void newView(BWidget owner, BComponent c) throws Exception; 
}
