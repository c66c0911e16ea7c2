package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;

/**
 * DocumentStart is bound to the documentStart key and moves the caret to the model's start
 * position.
 */
public class DocumentStart extends MoveCommand
{
  public DocumentStart(BTextEditor editor)
  {
    super(editor, BKeyBindings.documentStart);
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    // Moves from the current caret to the model's start position.
    return move(editor.getCaretPosition(), editor.getModel().getStartPosition());
  }
}
