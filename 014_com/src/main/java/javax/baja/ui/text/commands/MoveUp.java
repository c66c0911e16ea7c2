/*
 * Moves the caret up one line, taking the column from the stored anchor x rather than the current
 * column, so a run of up moves keeps one horizontal spot.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;

public class MoveUp
  extends MoveCommand
{

  public MoveUp(BTextEditor editor)
  {
    super(editor, BKeyBindings.moveUp);
  }

  public CommandArtifact doInvoke()
  {
    Position pos0 = editor.getCaretPosition();
    // There is no line above, so it returns null without moving.
    if (pos0.line == 0) return null;

    Line line = editor.getModel().getLine(pos0.line-1);
    double anchorX = editor.getModel().getAnchorX();
    int col = editor.getRenderer().xToColumn(line, anchorX);

    return move(pos0, new Position(pos0.line-1, col));
  }
}
