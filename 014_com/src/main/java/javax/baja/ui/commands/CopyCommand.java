/*
 * Wraps the owning transfer widget's copy operation as a command, with its label from the bajaui
 * lexicon.
 */
package javax.baja.ui.commands;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;

public class CopyCommand extends Command
{
  public CopyCommand(BTransferWidget owner)
  {
    super(owner, UiLexicon.bajaui().module, "commands.copy");
    // The enabled state is read once, when the command is built.
    setEnabled(owner.isCopyEnabled());
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    return ((BTransferWidget)getOwner()).doCopy();
  }
  
  protected Command doMerge(Command cmd)
  {
    // Any merge yields this same instance.
    return this;
  }
}
