package com.tridium.workbench.fieldeditors;

import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.text.BTextEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

import com.tridium.workbench.shell.BPasswordField;

/**
 * BPasswordFE edits a BPassword in a field that hides what is typed.
 * By default not even the length of the loaded password shows: the
 * field starts empty, and saving keeps the loaded password unless a new
 * one was typed.
 */
public class BPasswordFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordFE.class);

  public BPasswordFE()
  {
    field = new BPasswordField("", 20);
    linkTo(null, field, BTextEditor.textModified, setModified);
    linkTo(null, field, BTextField.actionPerformed, actionPerformed);
    setContent(field);
  }

  protected void doSetReadonly(boolean readonly) { field.setEditable(!readonly); }

  /**
   * Whether the field starts empty rather than holding the (masked)
   * loaded password; true by default.
   */
  public void setHidePasswordLength(boolean hide) { hidePasswordLength = hide; }

  protected void doLoadValue(BObject value, Context cx)
  {
    loaded = (BPassword)value;
    // By default the field starts empty, so the loaded password's length is not shown.
    field.setText(hidePasswordLength ? "" : loaded.getValue());
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    // An unmodified editor returns the loaded password, so an empty field does not replace it.
    // Once modified, whatever the field holds is saved.
    if (!isModified() && loaded != null) return loaded;
    return field.getPassword();
  }

  BPasswordField field;
  BPassword loaded;
  boolean hidePasswordLength = true;
}
