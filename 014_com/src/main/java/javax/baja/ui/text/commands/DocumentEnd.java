/*
 * Moves the caret from its current position to the model's end position, using the move method
 * inherited from MoveCommand.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;

public class DocumentEnd extends MoveCommand
{
  public DocumentEnd(BTextEditor editor)
  {
    super(editor, BKeyBindings.documentEnd);
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    return move(editor.getCaretPosition(), editor.getModel().getEndPosition());
  }
}
