/*
 * Wraps the owning transfer widget's rename operation as a command, with its label from the bajaui
 * lexicon.
 */
package javax.baja.ui.commands;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;

public class RenameCommand extends Command
{
  public RenameCommand(BTransferWidget owner)
  {
    super(owner, UiLexicon.bajaui().module, "commands.rename");
    // The enabled state is read once, when the command is built.
    setEnabled(owner.isRenameEnabled());
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    return ((BTransferWidget)getOwner()).doRename();
  }
  
  protected Command doMerge(Command cmd)
  {
    // Any merge with another command yields this same instance.
    return this;
  }
}
