package com.tridium.workbench.shell;

import com.tridium.ui.ShellManager;
import com.tridium.ui.awt.AwtShellManager;
import com.tridium.ui.awt.MouseManager;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.util.UiLexicon;

/**
 * BRightClickButton simulates the behavior of a right-mouse button.
 */
public class BRightClickButton
  extends BToggleButton
{
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BRightClickButton()
  {
    // The no-arg constructor always throws; the button needs a shell to build its command.
    throw new IllegalStateException();
  }

  /**
   * Constructor
   */
  public BRightClickButton(BNiagaraWbShell shell)
  {
    command = new RightClickCommand(this, shell);
    setCommand(command, false, true);
  }

////////////////////////////////////////////////////////////////
// BWidget
////////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent event)
  {
    // A press while already selected marks the next release to be skipped, so that release does
    // not clear the toggle the press just acted on.
    if (command.isSelected())
      ignore = true;
    super.mousePressed(event);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private ToggleCommand command;
  private boolean ignore = false;

////////////////////////////////////////////////////////////////
// RightClickCommand
////////////////////////////////////////////////////////////////

  /**
   * RightClickCommand allows the user to simulate right
   * mouse clicks until the next left mouse click.
   */
  static class RightClickCommand
    extends ToggleCommand
    implements MouseManager.IMouseOverride
  {
    public RightClickCommand(BRightClickButton button, BNiagaraWbShell shell)
    {
      super(shell, UiLexicon.bajaui().module, "commands.rightClick");
      this.button = button;
      // The mouse override is only installed when the shell's widget support is an
      // AwtShellManager; otherwise the command toggles but never changes popup triggering.
      ShellManager sm = (ShellManager)getShell().widgetSupport(null);
      if (sm instanceof AwtShellManager)
        ((AwtShellManager)sm).mouseManager.setMouseOverride(this);
    }

    /**
     * Make it a popup-trigger when the button is pressed.
     */
    public boolean isPopupTrigger() { return isSelected(); }

    /**
     * Unselect the command on mouse release, unless the
     * release should be ignored once.
     */
    public void mouseReleased()
    {
      // The ignore flag is consumed by exactly one release; every other release clears the
      // selection, so right-click simulation lasts only until the next click.
      if (button.ignore)
        button.ignore = false;
      else
        setSelected(false);
    }

    private final BRightClickButton button;
  }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BRightClickButton.class);

}
