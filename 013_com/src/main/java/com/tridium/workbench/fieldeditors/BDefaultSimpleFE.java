/*
 * Edits a simple value as text. Loading writes the value's string encoding into a 40-column text
 * field. Saving decodes the field's text through the old value's simple form, so the result has
 * the old value's type. The constructor links the field's events to the editor, and readonly mode
 * turns the field's editability off.
 */
package com.tridium.workbench.fieldeditors;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 *  Default field editor for BSimple types.
 *  
 */
public class BDefaultSimpleFE extends BWbFieldEditor {

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


  //The text field that editing takes place in
  public static final Property content = newProperty(0, new BTextField("", 40), null);

  //Get the content property
  public BWidget getContent() { return (BWidget)get(content); }
  //Set the content property
  public void setContent(BWidget v) { set(content, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultSimpleFE.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  public BDefaultSimpleFE()
  {
    // The cast relies on the content property holding a BTextField, as its default does; every
    // other method casts the same way.
    BTextField field = (BTextField)getContent();
    // Each text edit marks the editor modified, and an action in the field fires the editor's own
    // actionPerformed.
    linkTo("linkA", field, BTextField.textModified, setModified);
    linkTo("linkB", field, BTextField.actionPerformed, actionPerformed);
  }
  
  protected void doSetReadonly(boolean readonly)
  {
    ((BTextField)getContent()).setEditable(!readonly);
  }
  
  protected void doLoadValue(BObject value, Context cx)
  {
    try
    {
      ((BTextField)getContent()).setText(value.asSimple().encodeToString());
    }
    catch (IOException e)
    {
      // doLoadValue declares no checked exceptions, so an encoding failure is wrapped in an
      // unchecked runtime exception.
      throw new BajaRuntimeException(e);
    }
  }
  
  protected BObject doSaveValue(BObject oldValue, Context cx) throws Exception
  {
    String str = ((BTextField)getContent()).getText();
    try
    {
      // The old value supplies the type to decode into, so the new value always matches that type.
      return oldValue.asSimple().decodeFromString(str);
    }
    catch (IOException e)
    {
      // The lexicon message receives the rejected text and the expected type, and the failure
      // surfaces as a CannotSaveException.
      Object[] args = { str, oldValue.getType() };
      String err = UiLexicon.bajaui().getText("defaultSimplePlugin.error", args);
      throw new CannotSaveException(err);
    }
  }  

}
