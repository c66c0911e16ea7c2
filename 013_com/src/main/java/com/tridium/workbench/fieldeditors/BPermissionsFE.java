/*
 * Shows a BPermissions value as a text label beside an edit button, and lets the user change it in
 * a modal dialog. Loading keeps the value in the permissions field and updates the label. Saving
 * simply returns that stored value, so a change reaches the caller only after the dialog's OK path
 * reloads the field and marks the editor modified. Readonly mode hides the edit button.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * BPermissionsFE is a field editor for editing a BPermissions.
 */

public class BPermissionsFE
  extends BDialogFE
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissionsFE.class);

  public BPermissionsFE()
  {
    BFlowPane pane = new BFlowPane();
    pane.add(null, label = new BLabel());
    pane.add(null, getEditButton());
    setContent(pane);
  }

  protected void doSetReadonly(boolean readonly)
  {
    getEditButton().setVisible(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    permissions = (BPermissions)value;
    String label_text = permissions.toString(cx);
    // An empty permissions string would leave the label blank, so the lexicon's "none" text is
    // shown instead.
    this.label.setText(label_text.length() == 0 ? none : label_text);
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    return permissions;
  }

  public void doEditPressed()
  {
    try
    {
      Context cx = getCurrentContext();

      BPermissionsEditor editor = new BPermissionsEditor();
      editor.loadValue(permissions, cx);

      BGridPane gp = new BGridPane(1);
      gp.add(null, editor);

      // 1 is the OK result, 3 selects the OK and Cancel buttons
      if (1 == BDialog.open(this, lex.getText("permissionsFE.editPermissions"),
          new BBorderPane(gp), 3))
      {
        // Going back through loadValue refreshes both the stored permissions and the label before
        // setModified flags the change.
        loadValue(editor.saveValue(cx), cx);
        setModified();
      }
    }
    catch (Exception e)
    {
      BDialog.error(this, "Error", "Error", e);
    }
  }

  static Lexicon lex = Lexicon.make("workbench");
  static String none = lex.getText("permissionsFE.none");

  BLabel label;
  BPermissions permissions;
}
