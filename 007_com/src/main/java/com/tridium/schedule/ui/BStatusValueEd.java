/*
 * Edits a status value with a check box that sets or clears the status null flag and a field
 * editor for the underlying value. load keeps the given BStatusValue, builds the value editor and
 * routes that editor's events to valueModified; the check box's action goes to nullModified. Both
 * handlers write straight into the held status value, so the object returned by get carries the
 * edits, and then fire modified. The value editor exists only after load, so value edits depend on
 * load having run first.
 */
package com.tridium.schedule.ui;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * StatusValueEd  consists of a {@link BCheckBox} to toggle
 * of the status null flag, and a {@link BWbFieldEditor} for the underlying
 * value.  It fires modified whenever the underlying check box or
 * field editor is modified.
 */
public class BStatusValueEd extends BAbstractScheduleWidget
{

  public void nullModified() { invoke(nullModified, null, null); }
  public static final Action nullModified = newAction(0, null);
  
  public void valueModified() { invoke(valueModified, null, null); }
  public static final Action valueModified = newAction(0, null);
  
  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// Event Handlers
////////////////////////////////////////////////////////////////

  public void doNullModified()
  {
    // Keeps the other status bits and sets the null flag to match the check box.
    statusValue.setStatus(BStatus.makeNull(statusValue.getStatus(), nullEd.isSelected()));
    // valueEd stays null until load runs.
    if (valueEd != null)
    {
      // A null status makes the value editor read-only; relayout applies the state change.
      valueEd.setReadonly(nullEd.isSelected());
      relayout();
    }
    fireModified(null);
  }
  
  public void doValueModified()
  {
    // If saveValue throws on bad input, the status value is left as it was and no modified event
    // fires.
    try
    {
      BValue v = (BValue)valueEd.saveValue();
      statusValue.setValueValue(v);
      fireModified(null);
    }
    catch(Exception e)
    {
    	// Clears the editor's modified flag after a failed save.
    	valueEd.clearModified();
    }
  }
  
  public BStatusValue get() { return statusValue; }
  
  /**
   * Load the specified status value with the given facets.
   */
  public void load(BStatusValue v, BFacets f)
  {
    // Gives makeValueFE and loadValue a non-null facets object.
    if (f == null) f = BFacets.DEFAULT;
    statusValue = v;
    // Each load builds a new editor, which replaces the previous one in valuePane.
    valueEd = makeValueFE(v, f);
    // Both plugin edits and action events, such as pressing enter, trigger the same handler.
    linkTo(valueEd, BWbFieldEditor.pluginModified, valueModified);
    linkTo(valueEd, BWbFieldEditor.actionPerformed, valueModified);
    nullEd.setSelected(v.getStatus().isNull());
    valueEd.loadValue(v.getValueValue(), f);
    nullEd.setEnabled(!isReadonly());
    // The value stays read-only while the whole widget is read-only or the status is null.
    valueEd.setReadonly(isReadonly() || v.getStatus().isNull());
    valuePane.setCenter(valueEd);
  }
  
  @Override
  public void setReadonly(boolean readonly)
  {
    super.setReadonly(readonly);
    nullEd.setEnabled(!readonly);
    // valueEd is only created by load, which applies the read-only state itself.
    if (valueEd != null)
      valueEd.setReadonly(readonly || nullEd.isSelected());
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private final BWbFieldEditor makeValueFE(BStatusValue v, BFacets f)
  {
    if (v instanceof BStatusEnum)
    {
      // The enum range comes from the current value, and a "range" facet replaces it when present.
      BEnumRange range = ((BEnum)v.getValueValue()).getRange();
      if (f != null)
      {
        BEnumRange fRange = (BEnumRange)f.get("range");      
        if (fRange != null) range = fRange;
      }
      
      // An empty range falls through to the generic editor for the value's type.
      if (range != null && range.getOrdinals().length > 0)
      {
        return new BFixedRangeEnumFE(); 
      }               
    }
    
    return BWbFieldEditor.makeFor(v.getValueValue());
  }
  
  


////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BStatusValueEd()
  {
    // Toggling the check box invokes nullModified.
    linkTo(nullEd, BCheckBox.actionPerformed, nullModified);
        
    valuePane = new BEdgePane();    
    // There are two columns, the check box followed by valuePane, which load fills with the value
    // editor.
    BGridPane pane = new BGridPane(2);    
    pane.add(null, nullEd);
    pane.add(null, valuePane);
    setContent(pane);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  BCheckBox nullEd = new BCheckBox(lex("status.null"));
  BEdgePane valuePane;
  BWbFieldEditor valueEd;
  BStatusValue statusValue;
  
////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BStatusValueEd.class);  
  
}
