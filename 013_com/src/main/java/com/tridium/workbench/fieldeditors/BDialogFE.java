package com.tridium.workbench.fieldeditors;

import javax.baja.sys.Action;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BDialogFE is a field editor that shows its value in the field and
 * edits it in a dialog: its edit button ("...") calls doEditPressed,
 * which the subclass answers with its dialog.  Subclasses place the
 * button, from getEditButton, in their content.
 */
public abstract class BDialogFE
  extends BWbFieldEditor
{
  /**
   * Hidden because it exists only as the edit button's target.
   */
  public static final Action editPressed = newAction(Flags.HIDDEN, null);
  public void editPressed() { invoke(editPressed, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDialogFE.class);

  /**
   * Get the edit button, made on first use and linked to editPressed.
   */
  public BButton getEditButton()
  {
    // The button is made lazily. A subclass that never asks for it has no button and no link, and
    // repeated calls return the one button, linked once.
    if (editButton == null)
    {
      editButton = new BButton("...");
      linkTo(editButton, BButton.actionPerformed, editPressed);
    }
    return editButton;
  }

  /**
   * Open the dialog that edits the value.  An editor whose value is
   * edited in place (its button only shown for the look of the field)
   * keeps this default, which opens nothing.
   */
  public void doEditPressed()
  {
  }

  private BButton editButton;
}
