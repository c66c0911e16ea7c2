/*
 * Edits a history capacity value with a drop-down that picks the kind of limit, an integer field
 * editor for the limit, and a unit label. Loading a value sets the drop-down and typeIndex, then
 * invokes the updateState action, whose doUpdateState shows or hides the limit field and sets the
 * unit text. A drop-down change is linked to both setModified and updateState, so user edits take
 * the same path. lastRecords and lastKb keep the last limit entered for each kind, so switching
 * kinds and back restores it. Saving builds a new BCapacity from the current drop-down selection.
 */
package com.tridium.history.ui;

import javax.baja.history.BCapacity;
import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 *  BCapacityFE is the field editor for History setting of capacity
 */
public class BCapacityFE
   extends BWbFieldEditor
{

////////////////////////////////////////////////////////////////
// Action - update state
////////////////////////////////////////////////////////////////
 
   public static final Action updateState = newAction(4, null);
   /**
    * Runs doUpdateState through the action mechanism; doLoadValue and the drop-down link both
    * invoke it.
    */
   public void updateState() { invoke(updateState, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCapacityFE.class);

////////////////////////////////////////////////////////////////
// Lexicon
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("history");

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  private static final int UNLIMITED    = 0;
  /**
   * These values are compared both with the list's selected index and with typeIndex.
   */
  private static final int BY_RECORD_COUNT  = 1;
  private static final int BY_STORAGE_SIZE = 2;

////////////////////////////////////////////////////////////////   
// BWbFieldEditor overrides
////////////////////////////////////////////////////////////////
    
  protected void doLoadValue(BObject value, Context cx)
  {
    BCapacity capacity = (BCapacity)value;      
    if (capacity.isUnlimited() || capacity.isByStorageSize())
    {
      typeChoice.setSelectedIndex(UNLIMITED);
      // typeIndex records which kind the limit field currently holds, so the next doUpdateState
      // knows where to store the field's value before reloading it.
      typeIndex = UNLIMITED;
    }        
    else if(capacity.isByRecordCount())
    {
      typeChoice.setSelectedIndex(BY_RECORD_COUNT);
      typeIndex = BY_RECORD_COUNT;
      maxField.loadValue(BInteger.make(capacity.getMaxRecords()),
                         BCapacity.recordCountFacets);
      // Remembered so that switching to another kind and back restores this limit instead of the
      // default of 500.
      lastRecords = capacity.getMaxRecords();
    }
    else if(capacity.isByStorageSize())
    {
      typeChoice.setSelectedIndex(BY_STORAGE_SIZE);
      typeIndex = BY_STORAGE_SIZE;
      maxField.loadValue(BInteger.make((int)capacity.getMaxStorage()),
                         BCapacity.recordCountFacets);
      lastKb = (int)capacity.getMaxStorage();
    }
      
    // Invoked last so that field visibility and unit text follow the selection set above.
    updateState();
  }
  
  protected BObject doSaveValue(BObject oldValue, Context cx)
    throws Exception
  {
    // Reads the live drop-down selection rather than typeIndex; any exception from the limit
    // field's saveValue propagates to the caller.
    switch(typeChoice.getSelectedIndex())
    {
      case UNLIMITED:
        return BCapacity.UNLIMITED;
      case BY_RECORD_COUNT:
        return BCapacity.makeByRecordCount(((BInteger)maxField.saveValue()).getInt());
      default:
        return BCapacity.makeByStorageSize(((BInteger)maxField.saveValue()).getInt());
    }
  } 

  public void doUpdateState()
  { 
    // sel is the new selection while typeIndex still names the previous one, and the field's
    // contents still belong to that previous kind.
    int sel = typeChoice.getList().getSelectedIndex();
    try
    {
      // Stores the field's value under the previous kind before the field is reloaded below; for
      // example, leaving record count with 800 typed stores 800 in lastRecords. If saveValue
      // throws, the exception is ignored and the old remembered value stays.
      if(typeIndex == BY_RECORD_COUNT)   
        lastRecords = ((BInteger)maxField.saveValue()).getInt();
      else if(typeIndex == BY_STORAGE_SIZE)   
        lastKb = ((BInteger)maxField.saveValue()).getInt();
    }
    catch(Exception e){ }
                 
    if(sel == UNLIMITED)
    {
      maxField.setVisible(false);
      unitLabel.setVisible(false);      
    }  
    else if(sel == BY_RECORD_COUNT)  
    { 
      // Reloads the remembered count for the newly selected kind.
      maxField.loadValue(BInteger.make(lastRecords),
                      BCapacity.recordCountFacets);
      maxField.setVisible(true);
      unitLabel.setText(lex.getText("records"));
      unitLabel.setVisible(true);
    }
    else if(sel == BY_STORAGE_SIZE)
    {
      maxField.loadValue(BInteger.make(lastKb),
                      BCapacity.recordCountFacets);
      maxField.setVisible(true);
      unitLabel.setText("KB");
      unitLabel.setVisible(true);  
    }
        
    // The field now holds the selected kind's value, so the selection becomes the current kind.
    typeIndex = sel;        
    // Hiding or showing widgets and changing the label text change the content's size, so it is
    // laid out again.
    getContent().relayout();
  }
 
  public void doSetReadonly(boolean readonly)
  {  
    // Read-only mode disables the drop-down and passes the flag to the limit field; the label
    // needs no change.
    typeChoice.setEnabled(!readonly);
    maxField.setReadonly(readonly);
  }
      
////////////////////////////////////////////////////////////////   
// Construct
////////////////////////////////////////////////////////////////
    
  public BCapacityFE()
  {
    // Runs before the widgets are built because the limit field is first loaded with lastRecords
    // below.
    initState();

    // create widgets       
    typeChoice = new BListDropDown();
    typeChoice.getList().addItem(lex.getText("unlimited"));
    typeChoice.getList().addItem(lex.getText("recordCount"));
        
    // create max field         
    maxField = BWbFieldEditor.makeFor(BInteger.DEFAULT);
    // The field starts out showing 500, matching the initial state.
    maxField.loadValue(BInteger.make(lastRecords),
                       BCapacity.recordCountFacets);
    unitLabel = new BLabel(lex.getText("records"));
        
    // layout
    BGridPane buttons = new BGridPane(3);
    // With three columns, the drop-down, limit field and unit label sit on one row.
    buttons.add("typeChoice", typeChoice);
    buttons.add("maxField", maxField);
    buttons.add("unitLabel", unitLabel);  
    setContent(buttons);

    // link modified      
    add("typeModified",  new BLink(typeChoice, BDropDown.valueModified, setModified));
    // A drop-down change marks the editor modified and also reruns doUpdateState to swap what the
    // limit field shows.
    add("typeUpdate", new BLink(typeChoice, BDropDown.valueModified, updateState));                                                      
    add("maxModified",  new BLink(maxField, BWbFieldEditor.pluginModified, setModified));
    // The limit field's modified and action events are forwarded as this editor's own.
    add("maxAction",  new BLink(maxField, BWbFieldEditor.actionPerformed, actionPerformed));                                                      
  }

  private final void initState()
  {
    // Starting values: the unlimited kind, 500 records and 5 KB, which are the limits first
    // offered when a kind is chosen.
    typeIndex = UNLIMITED ;
    lastRecords = 500;
    lastKb = 5; 
  }
    
////////////////////////////////////////////////////////////////   
// Attributes
////////////////////////////////////////////////////////////////
    
  private BListDropDown typeChoice;
  private BWbFieldEditor maxField;
  private BLabel unitLabel;
  private String recordsText;
  /**
   * typeIndex mirrors the kind held in the limit field and can lag behind the drop-down until
   * doUpdateState runs.
   */
  private int typeIndex;
  private int lastRecords;
  private int lastKb;

}
