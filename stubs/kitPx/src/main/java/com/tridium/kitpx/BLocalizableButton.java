// Stands in for a part this project does not ship (com.tridium.kitpx).
package com.tridium.kitpx;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.util.BFormat;

/**
 * BLocalizableButton is a button whose text is its textFormat formatted
 * (so it may take its words from a lexicon); pressing it runs its
 * doInvokeAction, which may first ask for confirmation (confirmRequired).
 */
public class BLocalizableButton
  extends BButton
{
  public static final Property textFormat = newProperty(0, BFormat.make(""), null);
  public BFormat getTextFormat() { return (BFormat)get(textFormat); }
  public void setTextFormat(BFormat v) { set(textFormat, v, null); }

  public static final Property confirmRequired = newProperty(0, true, null);
  public boolean getConfirmRequired() { return getBoolean(confirmRequired); }
  public void setConfirmRequired(boolean v) { setBoolean(confirmRequired, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalizableButton.class);

  /** The text: the text format formatted. */
  public String getText()
  {
    BFormat f = getTextFormat();
    return f.getFormat().length() == 0 ? super.getText() : f.format(this);
  }

  /** True when the user answers yes to the question. */
  public boolean confirm(String title, String message)
  {
    return BDialog.confirm(this, title, message) == BDialog.YES;
  }

  /** True when the target has the action, to invoke. */
  public boolean canInvokeAction(BComponent target, String actionName)
  {
    Action a = target.getAction(actionName);
    return a != null && target.getPermissions(null).hasOperatorInvoke();
  }
}
