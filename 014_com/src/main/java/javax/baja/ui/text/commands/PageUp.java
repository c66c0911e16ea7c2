package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;

/**
 * PageUp
 *
 */
public class PageUp
  extends MoveCommand
{

  public PageUp(BTextEditor editor)
  {
    super(editor, BKeyBindings.pageUp);
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    Position pos0 = editor.getCaretPosition();

    int hits = editor.getVisibleLineCount();

    // hits
    int line1 = pos0.line-hits-1;
    line1 = Math.max(line1, 0);

    // keep caret in svelte position
    Line line0 = editor.getModel().getLine(pos0.line);
    Line line = editor.getModel().getLine(line1);
    // Returns null when already on the first line.
    if (line == line0) return null;

    double x = editor.getRenderer().getLineWidth(line0, 0, pos0.column);
    // Adds one pixel so that xToColumn falls inside the character at the current column.
    int col = editor.getRenderer().xToColumn(line, x+1);

    return move(pos0, new Position(line1, col));
  }
}
