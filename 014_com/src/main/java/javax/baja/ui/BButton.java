package javax.baja.ui;

import com.tridium.ui.theme.AbstractButtonTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BImage;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A push button.  Pressing it fires actionPerformed and invokes
 * its command, if it has one.
 */
public class BButton
  extends BAbstractButton
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BButton.class);

  private static final BIcon icon = BIcon.std("widgets/button.png");
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BButton() {}

  public BButton(String labelText)
  {
    setText(labelText);
  }

  public BButton(BImage labelImage)
  {
    setImage(labelImage);
  }

  public BButton(BImage labelImage, String labelText)
  {
    setImage(labelImage);
    setText(labelText);
  }

  public BButton(Command command)
  {
    // The label and the icon both come from the command.
    setCommand(command, true, true);
  }

  public BButton(Command command, boolean useLabel, boolean useIcon)
  {
    setCommand(command, useLabel, useIcon);
  }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /**
   * Fire actionPerformed, then invoke the command.
   */
  public void doInvokeAction(CommandEvent event)
  {
    super.doInvokeAction(event);
    // Null when the button was built without a command; then only actionPerformed fires.
    if (command != null) command.invoke(event);
  }

  /**
   * True if this is the default button of its shell, which Enter presses.
   */
  public boolean isDefaultButton()
  {
    BWidgetShell shell = getShell();
    // False while the button has no shell.
    return shell != null && shell.getDefaultButton() == this;
  }

  AbstractButtonTheme buttonTheme() { return Theme.button(); }
}
