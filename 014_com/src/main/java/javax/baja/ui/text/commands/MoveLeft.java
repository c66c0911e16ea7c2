package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;

public class MoveLeft
  extends MoveCommand
{

  public MoveLeft(BTextEditor editor)
  {
    super(editor, BKeyBindings.moveLeft);
  }

  public CommandArtifact doInvoke()
  {
    Position pos0 = editor.getCaretPosition();
    editor.getModel().getLine(pos0.line);
    Position pos1;
    if (pos0.column == 0)
    {
      if (pos0.line > 0)
      {
        Line line1 = editor.getModel().getLine(pos0.line-1);
        pos1 = new Position(pos0.line-1, line1.getColumnCountWithoutNewline());
      }
      else
      {
        pos1 = pos0;
      }
    }
    else
    {
      pos1 = new Position(pos0.line, pos0.column-1);
    }

    // Recomputes the remembered horizontal anchor for the new spot before moving, so later
    // vertical moves start from here.
    editor.updateAnchorX(pos1);
    return move(pos0, pos1);
  }
}
