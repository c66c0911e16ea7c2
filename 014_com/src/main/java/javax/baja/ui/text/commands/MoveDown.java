/*
 * Moves the caret down one line. It picks the column in the next line that matches the editor's
 * anchor x rather than the current column, so repeated moves across short lines come back to the
 * original horizontal spot.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;

/**
 * MoveDown moves the caret to the same x position on the next line.
 *
 */
public class MoveDown
  extends MoveCommand
{
  public MoveDown(BTextEditor editor)
  {
    super(editor, BKeyBindings.moveDown);
  }

  public CommandArtifact doInvoke()
  {
    Position oldPos = editor.getCaretPosition();
    Line oldLine    = editor.getModel().getLine(oldPos.line);
    Line nextLine   = editor.getModel().getLine(oldPos.line+1);
    // When the model returns the same Line object for the next index, the caret is taken to be on
    // the last line and nothing moves.
    if (oldLine == nextLine) return null;
    double x        = editor.getModel().getAnchorX();
    // The renderer maps the anchor x to a column; move then clips the target and applies shift
    // selection.
    int col         = editor.getRenderer().xToColumn(nextLine, x);
    Position newPos = new Position(oldPos.line+1, col);
    return move(oldPos, newPos);
  }
}
