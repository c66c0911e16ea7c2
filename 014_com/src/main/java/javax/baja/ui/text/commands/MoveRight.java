/*
 * Moves the caret one column to the right. At or past the end of a line's text it goes to column 0
 * of the next line, and on the last line it stays put.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;

public class MoveRight
  extends MoveCommand
{

  public MoveRight(BTextEditor editor)
  {
    super(editor, BKeyBindings.moveRight);
  }

  public CommandArtifact doInvoke()
  {
    Position pos0 = editor.getCaretPosition();
    Line line0 = editor.getModel().getLine(pos0.line);
    int lineCount = editor.getModel().getLineCount();

    Position pos1;
    // Using >= rather than == also sends a caret sitting beyond the line's text onto the next
    // line.
    if (pos0.column >= line0.getColumnCountWithoutNewline())
    {
      if (pos0.line+1 < lineCount)
      {
        pos1 = new Position(pos0.line+1, 0);
      }
      else
      {
        pos1 = pos0;
      }
    }
    else
    {
      pos1 = new Position(pos0.line, pos0.column+1);
    }

    editor.updateAnchorX(pos1);
    return move(pos0, pos1);
  }
}
