package javax.baja.ui;

import java.util.Properties;

import javax.baja.gx.BImage;
import javax.baja.sys.BModule;
import javax.baja.util.Lexicon;

/**
 * ToggleCommand models a command that can only
 * have two states: on and off.  For example, 
 * bold and italic common in text editing tools.
 * In Nstinct, a button or menu item for a ToggleCommand
 * is rendered with visually cues for whether
 * the command is the on or off state.
 *
 */
public class ToggleCommand
  extends Command
{

/////////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////////

  /**
   * Load the command from the specified BModule.
   */
  public ToggleCommand(BWidget target, BModule mod, String name)
  {
    super(target, mod, name);
  }

  /**
   * Load the command from the specified Lexicon.
   */
  public ToggleCommand(BWidget target, Lexicon lex, String name)
  {
    super(target, lex, name);
  }

  /**
   * Load the command from the specified Properties.
   */
  public ToggleCommand(BWidget target, Properties props, String name)
  {
    super(target, props, name);
  }

  /**
   * Build a local Command without an
   * association to resource file that stores
   * properties about the command (such as icon
   * filename and keyboard accelerator).
   */  
  public ToggleCommand(                
          BWidget target,
          String  label,
          BImage  icon,
          BAccelerator    acc,
          String  description)
  {
    super(target, label, icon, acc, description);
  }

  /**
   * Build a local Command without icon, accelerator,
   * or full label.  A common use of this constructor would
   * be to create a submenu heading.  For example, consider 
   * the standard <i>File</i> Submenu.  Use this constructor
   * to build the <i>File</i> Submenu label.
   *
   * @param target is the BWidget to which the command is associated
   *     with.
   * @param str is the text label for the command.
   */
  public ToggleCommand(BWidget target, String str)
  {
    super(target, str);
  }

/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  /**
   * Return the ToggleCommandGroup this
   * command belongs to, or null if it
   * doesn't belong to any group.
   */
  public ToggleCommandGroup getGroup()
  {
    return group;
  }

  /**
   * Return if this command is in the selected
   * or on state.
   */
  public synchronized boolean isSelected()
  {
    return selected;
  }

  /**
   * Use this method to toggle a command on/off.
   */
  public synchronized void setSelected(boolean on)
  {
    // Setting the current state again is a no-op, which also stops the group from recursing
    // endlessly.
    if (on == selected) return;
    selected = on;

    // Every widget registered for this command is updated so buttons and menu items show the same
    // state.
    BWidget[] subscribers = getRegistry();
    for(int i=0; i<subscribers.length; ++i)
    {
      BWidget obj = subscribers[i];

      // if toggle button
      if      (obj instanceof BToggleButton)
        ((BToggleButton)obj).setSelected(on);

      // else if check box menu item
      else if (obj instanceof BCheckBoxMenuItem)
        ((BCheckBoxMenuItem)obj).setSelected(on);

      // else if radio button menu item
      else if (obj instanceof BRadioButtonMenuItem)
        ((BRadioButtonMenuItem)obj).setSelected(on);
    }

    // handle toggle group
    if (group != null) group.checkExclusive(this);
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  /**
   * True if this command is the "on" state.
   */
  boolean selected;

  /**
   * If this command is part of a ToggleCommandGroup,
   * then this will be set to that group.  Just one
   * command in a group can be selected at any time.
   */
  ToggleCommandGroup group;  // required for exclusive groups

}
