/*
 * Wraps the owning transfer widget's paste operation as a command, enabled or not as the widget
 * says at construction.
 */
package javax.baja.ui.commands;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;

public class PasteCommand extends Command
{
  public PasteCommand(BTransferWidget owner)
  {
    super(owner, UiLexicon.bajaui().module, "commands.paste");
    setEnabled(owner.isPasteEnabled());
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    // Whatever artifact doPaste returns, null included, is the result.
    return ((BTransferWidget)getOwner()).doPaste();
  }
}
