/*
 * Lets the user reorder the properties of a container through a dialog and then applies that
 * order. Invoking it builds a reorder pad for the container and shows it in a dialog titled with
 * the container's display name. Unless the dialog is cancelled, it reads the pad's new order and
 * passes it to the container's reorder while the shell shows a busy state.
 */
package javax.baja.workbench.commands;

import com.tridium.workbench.util.BReorderPad;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Property;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

public class ComponentReorderCommand extends Command
{

  public ComponentReorderCommand(BWidget owner, BComponent component)
  {
    // This only casts and delegates, so both constructors end up storing the same container field.
    this(owner, (BIPropertyContainer)component);
  }

  public ComponentReorderCommand(BWidget owner, BIPropertyContainer component)
  {
    super(owner, UiLexicon.bajaui().module, "commands.reorder");
    this.component = component;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    String title = UiLexicon.bajaui().getText("reorder.title");
    // A null context is passed, so the title uses the display name without caller context.
    title = title+" "+component.getDisplayName(null);

    BReorderPad pad = new BReorderPad(component);
    int opt = BDialog.open(getOwner(), title, pad, 3);
    if (opt==2) return null;  // Cancel

    pad.oldOrder();
    Property[] newOrder = pad.newOrder();

    BWidgetShell shell = getShell();
    if (shell != null) shell.enterBusy();
    try
    {
      component.reorder(newOrder, null);

      return null;
    }
    finally
    {
      // The finally block ends the busy state even if reorder throws. When there is no shell, the
      // busy state is skipped on both entry and exit.
      if (shell != null) shell.exitBusy();
    }
  }

  private BIPropertyContainer component;

}
