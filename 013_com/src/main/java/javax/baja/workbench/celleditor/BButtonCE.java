package javax.baja.workbench.celleditor;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;

/**
 * BButtonCE shows its value on a button; pressing it opens the dialog
 * the subclass gives (dialog), whose result, if any, becomes the value.
 */
public abstract class BButtonCE
  extends BWbCellEditor
{
  public static final Action buttonPressed = newAction(Flags.HIDDEN, null);
  public void buttonPressed() { invoke(buttonPressed, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BButtonCE.class);

  public BButtonCE()
  {
    setContent(button);
    // Pressing the button fires its actionPerformed, which this link turns into the hidden
    // buttonPressed action, so doButtonPressed runs as an action of this editor.
    linkTo(button, BButton.actionPerformed, buttonPressed);
  }

  /**
   * Edit the value in a dialog: return the new value, or null to keep it.
   */
  protected abstract BObject dialog() throws Exception;

  public void doButtonPressed()
  {
    try
    {
      BObject v = dialog();
      // A null result means keep the current value, so the button text and the modified state stay
      // as they are.
      if (v == null) return;
      value = v;
      button.setText(value.toString());
      setModified();
    }
    catch (Exception e)
    {
      // A failing dialog is reported to the user, and the value stays unchanged.
      BDialog.error(this, "Error", e.toString(), e);
    }
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    this.value = value;
    button.setText(value.toString(cx));
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    // The passed value is ignored: the saved value is the one last loaded or last picked in the
    // dialog.
    return this.value;
  }

  /** The value shown, as the dialog changed it. */
  protected BObject value;
  private final BButton button = new BButton();
}
