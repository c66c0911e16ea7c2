/*
 * A drop-down field editor for time zones, listing BTimeZone.NULL followed by every zone the
 * time-zone database reports as supported. Loading a value selects it, appending it to the list
 * first if it is not already there. Saving returns the selected item as a BTimeZone. Links make
 * drop-down edits mark the editor modified and forward the drop-down's action events.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.TimeZoneDatabase;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextDropDown;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BTimeZoneFE is a field editor for choosing a BTimeZone.
 */
public class BTimeZoneFE extends BWbFieldEditor
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeZoneFE.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct the editor.
   */
  public BTimeZoneFE()
  {
    // The drop-down is the editor's whole content; the links below route its events to this
    // editor's setModified and actionPerformed.
    setContent(field);

    // hook up events
    linkTo("la", field, BTextDropDown.valueModified, setModified);
    linkTo("lb", field, BTextDropDown.actionPerformed, actionPerformed);
    
    // NULL is added first so it sits at index 0, letting the user choose "no time zone".
    field.getList().addItem(BTimeZone.NULL);
    String[] ids = TimeZoneDatabase.getAllSupportedZoneIds();
    for(int i = 0; i < ids.length; ++i)
      field.getList().addItem(TimeZoneDatabase.getTimeZone(ids[i]));
  }

////////////////////////////////////////////////////////////////
// Transactions
////////////////////////////////////////////////////////////////

  /**
   * Load the specified object's value into this editor.
   */
  protected void doLoadValue(BObject value, Context cx)
  {
    // A value missing from the list, such as a zone not in the database, is appended so it can
    // still be selected.
    if (field.getList().indexOfItem(value) == -1)
    {
      field.getList().addItem(value);
    }
    // The index is looked up again because the value may have just been appended at the end.
    field.getList().getSelection().select(field.getList().indexOfItem(value));
  }

  /**
   * Set whether or not the value is editable.
   */
  protected void doSetReadonly(boolean readonly)
  {
    field.getDisplayWidget().setEnabled(!readonly);
    field.getDropDownWidget().setEnabled(!readonly);
    // All three parts are switched together, so a readonly editor neither shows as active nor
    // opens its list.
    field.setDropDownEnabled(!readonly);
  }

  /**
   * Save the objects value.
   */
  protected BObject doSaveValue(BObject old, Context cx)
    throws CannotSaveException, Exception
  {
    // Returns whichever item is selected; if a loaded value that is not a BTimeZone is selected,
    // the cast throws.
    return (BTimeZone)field.getList().getSelectedItem(); 
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BListDropDown field = new BListDropDown();

}
