/*
 * Field editor for a Milestone event point id that shows four sub-editors in a two-column grid of
 * label and editor: an enum editor for the event type and string editors for event id, name and
 * status. The grid and its links are built once, on the first load, guarded by init; later loads
 * only push new values into the existing editors. A change in the type editor fires
 * milestoneEventTypeChanged, which disables the id, name and status editors while the selected
 * type is motionDetected. doSaveValue writes all four sub-editor values back into the passed-in id
 * and returns that same instance.
 */
package com.tridium.nmilestone.ui;

import com.tridium.nmilestone.event.BMilestoneEventPointId;
import com.tridium.nmilestone.event.BMilestoneEventTypeEnum;
import com.tridium.workbench.fieldeditors.BStringFE;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * The widget that is shown in the Workbench when the user wants to edit the Milestone PointId for a 
 * Child Point under a Proxy Point under a Milestone Camera
 *
 */
public class BMilestoneEventPointIdFE
    extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneEventPointIdFE.class);

  /**
   * False until the first doLoadValue builds the grid and links; stops a reload from building them
   * a second time.
   */
  protected boolean init;
  protected BWbFieldEditor milestoneEventTypeFE;
  protected BWbFieldEditor milestoneEventIdFE;  
  protected BWbFieldEditor milestoneEventNameFE;  
  protected BWbFieldEditor milestoneEventStatusFE;  
  

  /**
   * Target of link1; by the framework's action convention invoking it runs
   * doMilestoneEventTypeChanged.
   */
  public static final Action milestoneEventTypeChanged = newAction(0, null);
  public void milestoneEventTypeChanged() { invoke(milestoneEventTypeChanged, null, null); }
  

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BMilestoneEventPointId id = (BMilestoneEventPointId)value;
    
    if (!init)
    {
      milestoneEventTypeFE =   BWbFieldEditor.makeFor( id.getMilestoneEventType());
      milestoneEventIdFE =     new BStringFE();
      milestoneEventNameFE =   new BStringFE();
      milestoneEventStatusFE =   new BStringFE();

      BGridPane pane = new BGridPane(2);
      // Each label uses the default display name of the matching slot on the id, so every row
      // pairs a slot label with its editor.
      pane.add(null, new BLabel(id.milestoneEventType.getDefaultDisplayName(cx)));
      pane.add(null, milestoneEventTypeFE);
      pane.add(null, new BLabel(id.milestoneEventId.getDefaultDisplayName(cx)));
      pane.add(null, milestoneEventIdFE);
      pane.add(null, new BLabel(id.milestoneEventName.getDefaultDisplayName(cx)));
      pane.add(null, milestoneEventNameFE);
      pane.add(null, new BLabel(id.milestoneEventStatus.getDefaultDisplayName(cx)));
      pane.add(null, milestoneEventStatusFE);
      
      // Only the type editor's pluginModified feeds the enable logic; setModified and
      // actionPerformed from every sub-editor are forwarded to this editor's own actions, so an
      // edit in any row marks the whole field modified.
      linkTo("link1", milestoneEventTypeFE, BWbFieldEditor.pluginModified, milestoneEventTypeChanged);
      linkTo("link2", milestoneEventTypeFE, BWbFieldEditor.setModified, BWbFieldEditor.setModified);
      linkTo("link3", milestoneEventTypeFE, BWbFieldEditor.actionPerformed, BWbFieldEditor.actionPerformed);

      linkTo("link4", milestoneEventIdFE, BWbFieldEditor.setModified, BWbFieldEditor.setModified);
      linkTo("link5", milestoneEventIdFE, BWbFieldEditor.actionPerformed, BWbFieldEditor.actionPerformed);

      linkTo("link6", milestoneEventNameFE, BWbFieldEditor.setModified, BWbFieldEditor.setModified);
      linkTo("link7", milestoneEventNameFE, BWbFieldEditor.actionPerformed, BWbFieldEditor.actionPerformed);

      linkTo("link8", milestoneEventStatusFE, BWbFieldEditor.setModified, BWbFieldEditor.setModified);
      linkTo("link9", milestoneEventStatusFE, BWbFieldEditor.actionPerformed, BWbFieldEditor.actionPerformed);
      
      setContent(pane);
      init = true;
    }

    // Runs on every load; the three text values are wrapped as BString because the sub-editors are
    // string editors.
    milestoneEventTypeFE.loadValue(id.getMilestoneEventType());
    milestoneEventIdFE.loadValue(BString.make(id.getMilestoneEventId()));
    milestoneEventNameFE.loadValue(BString.make(id.getMilestoneEventName()));
    milestoneEventStatusFE.loadValue(BString.make(id.getMilestoneEventStatus()));
    // Same rule as doMilestoneEventTypeChanged, applied to the loaded type: a type of
    // motionDetected disables all three text editors, and any other type enables them.
    milestoneEventIdFE.setEnabled(id.getMilestoneEventType() != BMilestoneEventTypeEnum.motionDetected);
    milestoneEventNameFE.setEnabled(id.getMilestoneEventType() != BMilestoneEventTypeEnum.motionDetected);
    milestoneEventStatusFE.setEnabled(id.getMilestoneEventType() != BMilestoneEventTypeEnum.motionDetected);

    super.doLoadValue(value, cx);    
  }

  public void doMilestoneEventTypeChanged()
    throws Exception
  {
    // Reads the type now selected in the editor rather than the loaded value, so the enable state
    // follows unsaved edits.
    BMilestoneEventTypeEnum bmete = (BMilestoneEventTypeEnum)milestoneEventTypeFE.saveValue();
    milestoneEventIdFE.setEnabled(bmete != BMilestoneEventTypeEnum.motionDetected);
    milestoneEventNameFE.setEnabled(bmete != BMilestoneEventTypeEnum.motionDetected);
    milestoneEventStatusFE.setEnabled(bmete != BMilestoneEventTypeEnum.motionDetected);
  }
    
  
  /**
   * Mutates and returns the passed id; each string editor's saved value is turned back into a
   * plain string with toString.
   */
  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    BMilestoneEventPointId id = (BMilestoneEventPointId)value;
    id.setMilestoneEventType((BMilestoneEventTypeEnum)milestoneEventTypeFE.saveValue());
    id.setMilestoneEventId(milestoneEventIdFE.saveValue().toString());
    id.setMilestoneEventName(milestoneEventNameFE.saveValue().toString());
    id.setMilestoneEventStatus(milestoneEventStatusFE.saveValue().toString());
    return id;
  }    
}
