package com.tridium.videoDriver.ui.alarm;

import com.tridium.workbench.propsheet.BFieldEditorSheet;
import com.tridium.workbench.propsheet.BPropertySheet;
import com.tridium.workbench.shell.BNiagaraWbShell;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbShell;

/**
 * BVideoAlarmConsoleSettingPropertySheet is a property sheet for the video
 * alarm console settings with its own Save and Close buttons.
 */

public class BVideoAlarmConsoleSettingPropertySheet extends BPropertySheet
{

///////////////////////////////////////////////////////////////////////////
// Type Methods
///////////////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; };

/** <code>Type</code> Object representing this class. */
public static final Type TYPE = Sys.loadType(BVideoAlarmConsoleSettingPropertySheet.class);

///////////////////////////////////////////////////////////////////////////
// Life Cycle
///////////////////////////////////////////////////////////////////////////

/**
 * Moves the field editor sheet into an edge pane and adds the Save and
 * Close buttons below it.
 */
public void build()
{
  // The base build runs first so the field editor sheet exists to be taken out of the content it
  // creates.
  super.build();

  BBorderPane wrapperPane;
  // With a workbench shell the base content is an edge pane whose center border pane wraps the
  // sheet; without one the content is the sheet itself.
  if (getWbShell() != null)
  {
    wrapperPane = (BBorderPane) ((BEdgePane) getContent()).getCenter();
    sheet = (BFieldEditorSheet) wrapperPane.getContent();
    // The sheet is detached from its wrapper before it is placed in the new edge pane, so it never
    // has two parents.
    wrapperPane.setContent(new BNullWidget());
  }
  else
  {
    sheet = (BFieldEditorSheet) getContent();
  }

  // The old content is cleared before the sheet is re-parented under the edge pane.
  setContent(new BNullWidget());
  
  edgePane = new BEdgePane();
  edgePane.setCenter(sheet);
  
  BGridPane buttons = new BGridPane(2);
  buttons.setColumnAlign(BHalign.fill);
  buttons.setUniformColumnWidth(true);
  
  buttons.add(null, saveButton = new BButton(new SaveCommand(this, "Save")));
  buttons.add(null, new BButton(new CloseCommand(edgePane, "Close")));
  edgePane.setBottom(new BBorderPane(buttons, BInsets.make(4)));
  
  // Save starts disabled and is enabled only by firePluginModified, so an unchanged sheet cannot
  // be saved.
  saveButton.setEnabled(false);
  
  setContent(edgePane);
}

/**
 * Enables Save on any modification after the base class has handled the event.
 */
public void firePluginModified(BWidgetEvent event)
{
  super.firePluginModified(event);
  saveButton.setEnabled(true);
}

private BFieldEditorSheet sheet;
private BEdgePane edgePane;
private BButton saveButton;

private class SaveCommand extends Command
{
  public SaveCommand(BWidget owner, String label)
  {
    super(owner, label);
  }
  
  /**
   * Saves through the BNiagaraWbShell hosting the sheet, or, without that shell (as in the settings
   * dialog), by the sheet's own save.
   */
  public CommandArtifact doInvoke() throws Exception
  {
    BWbShell wbShell = BVideoAlarmConsoleSettingPropertySheet.this.getWbShell();
    if (wbShell instanceof BNiagaraWbShell) ((BNiagaraWbShell) wbShell).save(BVideoAlarmConsoleSettingPropertySheet.this);
    else BVideoAlarmConsoleSettingPropertySheet.this.saveValue();
    BVideoAlarmConsoleSettingPropertySheet.this.saveButton.setEnabled(false); // After saving go back to being unmodified
    
    return super.doInvoke();
  }
  
  public BImage getIcon() { return BImage.make(BIcon.std("save.png")); }
  
}

private class CloseCommand extends Command
{
  public CloseCommand(BWidget owner, String label)
  {
    super(owner, label);
  }
  
  /**
   * Assumes the owner's shell is a BDialog; any other shell makes the cast fail.
   */
  public CommandArtifact doInvoke() throws Exception
  {
    // Close the dialog by getting a handle on the Dialog widget.
    ((BDialog) getShell()).close();
    
    return super.doInvoke();
  }
  
  public BImage getIcon() { return BImage.make(BIcon.std("delete.png")); }
}

BWbShell shell;
}
