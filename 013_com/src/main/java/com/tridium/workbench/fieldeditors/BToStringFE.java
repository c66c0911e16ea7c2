/*
 * Shows an object's context-aware toString text in a non-editable text field, building a new field
 * on every load.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BToStringFE is a read-only field editor that 
 * executes toString() on an Object.
 *
 */
public class BToStringFE extends BWbFieldEditor
{
////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToStringFE.class);

////////////////////////////////////////////////////////////////
// Transactions
////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject obj, Context cx)
  {
    // Defaults to 40 columns; a fieldWidth facet overrides this, clamped to at least 1 (for
    // example, 0 becomes 1).
    int len = 40;
    // The context is dereferenced directly, so loading requires a non-null context.
    BInteger fW = (BInteger)cx.getFacet("fieldWidth");
    if (fW != null)
      len = Math.max(fW.getInt(), 1);
    BTextField attrField = new BTextField(obj.toString(cx), len);
    attrField.setEditable(false);

    // Each load replaces any earlier content with the new field.
    setContent(attrField);
  }

}
