/*
 * Wraps the owning transfer widget's duplicate operation as a command, with its label from the
 * bajaui lexicon.
 */
package javax.baja.ui.commands;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;

public class DuplicateCommand extends Command
{
  public DuplicateCommand(BTransferWidget owner)
  {
    super(owner, UiLexicon.bajaui().module, "commands.duplicate");
    // The enabled state is read once, when the command is built.
    setEnabled(owner.isDuplicateEnabled());
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    return ((BTransferWidget)getOwner()).doDuplicate();
  }
  
  protected Command doMerge(Command cmd)
  {
    // Any merge with another command yields this same instance.
    return this;
  }
}
