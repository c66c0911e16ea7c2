/*
 * Opens a component in a composite editor dialog when the command is invoked, with the command's
 * widget as the dialog owner.
 */
package javax.baja.workbench.commands;

import com.tridium.workbench.util.BCompositeEditor;

import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

public class ComponentCompositeCommand extends Command
{

  /** Creates new ComponentCompositeCommand. */
  public ComponentCompositeCommand(BWidget owner, BComponent c)
  {
    // The command's display text comes from the bajaui lexicon under the commands.composite key.
    super(owner, UiLexicon.bajaui().module, "commands.composite");
    this.c = c;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    BCompositeEditor.openInDialog(getOwner(), c);
    // No artifact is returned, so the dialog is the whole effect and nothing is kept for undo.
    return null;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BComponent c;

}
