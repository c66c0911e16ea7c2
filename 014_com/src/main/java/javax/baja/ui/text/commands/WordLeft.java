/*
 * Moves the caret to the word boundary the model finds to its left, then resets the horizontal
 * anchor from that new position.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Position;

public class WordLeft
  extends MoveCommand
{

  public WordLeft(BTextEditor editor)
  {
    super(editor, BKeyBindings.wordLeft);
  }

  public CommandArtifact doInvoke()
  {
    Position pos0 = editor.getCaretPosition();
    Position pos1 = editor.getModel().getWordLeft(pos0);
    editor.updateAnchorX(pos1);
    return move(pos0, pos1);
  }
}
