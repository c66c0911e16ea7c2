package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Position;

/**
 * WordRight moves the caret to the word position the model gives right of the caret.
 */
public class WordRight
  extends MoveCommand
{

  public WordRight(BTextEditor editor)
  {
    super(editor, BKeyBindings.wordRight);
  }

  public CommandArtifact doInvoke()
  {
    Position pos0 = editor.getCaretPosition();
    // The model picks the end of this word or the start of the next, as the options say.
    Position pos1 = editor.getModel().getWordRight(pos0);
    // The anchor x is updated from the new position before the move is made.
    editor.updateAnchorX(pos1);
    return move(pos0, pos1);
  }
}
