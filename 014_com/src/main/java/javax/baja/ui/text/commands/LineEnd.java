/*
 * Moves the caret to the column just before the current line's newline. The anchor x is set there
 * first, so later vertical moves stay at this line end.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;
import javax.baja.ui.text.TextModel;

/**
 * LineEnd moves the caret to the end of the current line.
 *
 */
public class LineEnd
  extends MoveCommand
{
  public LineEnd(BTextEditor editor)
  {
    super(editor, BKeyBindings.lineEnd);
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    Position pos       = editor.getCaretPosition();
    TextModel model     = editor.getModel();
    Line line           = model.getLine(pos.line);
    int column          = line.getColumnCountWithoutNewline();
    // The clamp keeps the target column from going below 0.
    column              = Math.max(0, column);
    Position lineEnd   = new Position(pos.line, column);
    editor.updateAnchorX(lineEnd);
    return move(pos, lineEnd);
  }
}
