/*
 * Puts a selectable text option on the radio-button theme, so it draws a radio indicator beside
 * its text instead of plain toggle-button styling. It can be built from bare text, around an
 * existing ToggleCommand, or inside a ToggleCommandGroup. In the group case it makes its own
 * command and registers it with the group. Pressing it with the mouse also moves keyboard focus to
 * it.
 */
package javax.baja.ui;

import com.tridium.ui.theme.AbstractButtonTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;

/**
 * BRadioButton is a button in a ToggleCommandGroup having a
 * particular text displayed next to a graphical radio indicator.
 */
public class BRadioButton
  extends BToggleButton
{

////////////////////////////////////////////////////////////////
// RadioButton
////////////////////////////////////////////////////////////////

  public BRadioButton(String text)
  {
    setText(text);
  }

  public BRadioButton(String text, boolean selected)
  {
    setText(text);
    setSelected(selected);
  }

  public BRadioButton(ToggleCommand command, boolean selected, boolean source)
  {
    super(command, selected, source);
  }

  /**
   * Passes true and false as the selected and source flags that the three-argument constructor
   * exposes.
   */
  public BRadioButton(ToggleCommand command)
  {
    super(command, true, false);
  }


  public BRadioButton(ToggleCommandGroup group, String text)
  {
    this(group, text, false);
  }

  public BRadioButton(ToggleCommandGroup group, String text, boolean selected)
  {
    // Text and selection are set before the command exists, so the ToggleCommand built next is
    // labelled with the same text.
    this(text, selected);
    ToggleCommand command = new ToggleCommand(this, text);
    setCommand(command, false, false);
    // The command is added to the group only after it is bound to this widget through setCommand.
    group.add(command);
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>halign</code> property.
   * Horizontal alignment of label
   */
  public static final Property halign = newProperty(0, BHalign.left);

////////////////////////////////////////////////////////////////
// Defaults
////////////////////////////////////////////////////////////////

  AbstractButtonTheme buttonTheme() { return Theme.radioButton(); }
  public String getStyleSelector() { return "button radio"; }

  public BRadioButton() {}

  public Type getType() { return TYPE; }

  public void mousePressed(BMouseEvent event)
  {
    super.mousePressed(event);
    // Focus is requested after the inherited press handling, so the toggle behaviour runs first
    // either way.
    requestFocus();
  }

//////////////////////////////////////////////////////////////////////////
// Icons
//////////////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("widgets/radioButton.png");

  /**
   * Returns one shared icon, loaded once when the class loads.
   */
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BRadioButton.class);
}
