package javax.baja.ui;

import java.util.ArrayList;

/**
 * A ToggleCommandGroup provides exclusive toggle group 
 * of ToggleCommands similar to ButtonGroup.  It does
 * this by killing selected for any previously 
 * selected toggleable whenever a new toggleable in
 * the group is selected.
 *
 */
public class ToggleCommandGroup
{

  /**
   * Default constructor.
   */
  public ToggleCommandGroup()
  {
  }

  /**
   * Add a ToggleCommand to this group.   If this
   * is the first command in the group then it
   * is selected.  A command can only belong
   * to one group.
   */
  public void add(ToggleCommand cmd)
  {
    // Adding the same command twice leaves two entries in the list.
    list.add(cmd);
    // Any earlier group is replaced without removing the command from that group's list.
    cmd.group = this;

    // if this is the first entry, select it
    if (selected == null)
    {
      // Must be assigned before setSelected, so the checkExclusive call it makes sees on ==
      // selected and returns.
      selected = cmd;
      selected.setSelected(true);
      selected(selected);  // notify listeners
    }
  }
  
  /**
   * Remove the specified ToggleCommand from this group.
   */
  public void remove(ToggleCommand cmd)
  {
    // The selected field is left as is, so a removed command can still be returned by
    // getSelected().
    list.remove(cmd);
    cmd.group = null;
  }

  /**
   * Get the last selected command in this group.
   */
  public ToggleCommand getSelected()
  {
    return selected;
  }

  /**
   * Callback when a new command is selected into the group.
   */
  protected void selected(ToggleCommand cmd)
  {
  }

  /**
   * Do exclusive toggle checking.  If the on command is not
   * the last current selected, then de-select the last and
   * kill any events fired during the callback recursion.
   * If de-selection is silent, then an exception is thrown.
   */
  void checkExclusive(ToggleCommand on)
  {
    // if this is being turned on during my notify, 
    // I generated it, so break recursion
    if (on == ignore) return;

    // if we already have this one on
    if (on == selected)
    {
      // Turning off the selected command turns it straight back on, so one group member always
      // stays on.
      if (!on.isSelected()) on.setSelected(true);
      return;
    }

    // turn off the currently selected
    ignore = selected;
    // The ignore field makes the nested checkExclusive call from this deselect return at once.
    selected.setSelected(false);
    ignore = null;
    
    // ensure that we remain
    if (!on.isSelected()) throw new IllegalStateException();
    
    // update to one newly selected and callback
    selected = on;
    selected(selected);  // notify listeners
  }
  
  private ArrayList list = new ArrayList();
  private ToggleCommand selected;
  private ToggleCommand ignore;
}
