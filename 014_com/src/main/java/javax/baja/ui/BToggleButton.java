package javax.baja.ui;

import com.tridium.ui.theme.AbstractButtonTheme;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.gx.BImage;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BToggleButton is a pushbutton looking widget which toggles its
 * selected/deselected state when clicked.
 */
public class BToggleButton
  extends BAbstractButton
{

  /*-
  class BToggleButton
  {
    properties
    {
      selected : boolean
    }
  }
  -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Property "selected"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>selected</code> property.
   * @see javax.baja.ui.BToggleButton#getSelected
   * @see javax.baja.ui.BToggleButton#setSelected
   */
  public static final Property selected = newProperty(0, false, null);

  /**
   * Get the <code>selected</code> property.
   * @see javax.baja.ui.BToggleButton#selected
   */
  public boolean getSelected() { return getBoolean(selected); }

  /**
   * Set the <code>selected</code> property.
   * @see javax.baja.ui.BToggleButton#selected
   */
  public void setSelected(boolean v) { setBoolean(selected, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToggleButton.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  private static final BIcon icon = BIcon.std("widgets/toggleButton.png");

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct with a text label.
   */
  public BToggleButton(String labelText)
  {
    setText(labelText);
  }

  /**
   * Construct with an image label.
   */
  public BToggleButton(BImage labelImage, String labelText)
  {
    setText(labelText);
    setImage(labelImage);
  }

  /**
   * Construct with a text label and the initial selected state.
   */
  public BToggleButton(String labelText, boolean selected)
  {
    setText(labelText);
    setSelected(selected);
  }

  /**
   * Construct with an image label and the initial selected state.
   */
  public BToggleButton(BImage labelImage, String labelText, boolean selected)
  {
    setText(labelText);
    setImage(labelImage);
    setSelected(selected);
  }

  /**
   * Create with a command.
   */
  public BToggleButton(ToggleCommand cmd, boolean displayTxt, boolean displayImg)
  {
    // Command constructors copy the command's selected state into the button via setCommand.
    setCommand(cmd, displayTxt, displayImg);
  }

  /**
   * Create with a command.
   */
  public BToggleButton(Command cmd)
  {
    setCommand(cmd, true, true);
  }

  /**
   * Zero-arg constructor.
   */
  public BToggleButton()
  {
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Get the selected state.
   */
  public boolean isSelected()
  {
    return getBoolean(selected);
  }

  /**
   * Get the associated command.
   */
  public Command getCommand()
  {
    return command;
  }

  /**
   * Set the associated command.
   */
  public void setCommand(Command cmd, boolean displayTxt, boolean displayImg)
  {
    // Only ToggleCommand is accepted, since its selected state must be read here and written back
    // in changed; a null command clears it without touching selection.
    if (cmd != null)
    {
      if (!(cmd instanceof ToggleCommand))
        throw new IllegalArgumentException("Not ToggleCommand!");

      setSelected(((ToggleCommand)cmd).isSelected());
    }

    super.setCommand(cmd, displayTxt, displayImg);
  }


////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Invoke the toggle action.
   */
  public void doInvokeAction(CommandEvent event)
  {
    // Flipping selected fires changed, which pushes the new state into the command and invokes it,
    // before the inherited action runs.
    setSelected(!getSelected());
    super.doInvokeAction(event);
  }


//////////////////////////////////////////////////////////////
// BAbstractButton overrides
//////////////////////////////////////////////////////////////

  /**
   * Callback when selected changes.
   */
  public void changed(Property property, Context cx)
  {
    super.changed(property, cx);
    if (property == selected)
    {
      // A selection change from any source, whether a click, a constructor or setSelected, is
      // written into the command and invokes it.
      if (command != null)
      {
        ((ToggleCommand)command).setSelected(getSelected());
        command.invoke();
      }
      // The "selected" style class tracks the property so styling follows the toggle state.
      StyleUtils.toggleStyleClass(this, "selected", isSelected());

    }
  }

////////////////////////////////////////////////////////////////
// BAbstractButton
////////////////////////////////////////////////////////////////

  AbstractButtonTheme buttonTheme() { return Theme.toggleButton(); }

  public BIcon getIcon()
  {
    return icon;
  }

}
