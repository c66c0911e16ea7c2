/*
 * Moves the caret down by the visible line count less one, clamped to the last line, and keeps it
 * near the same x on the target line.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;

/**
 * PageDown
 *
 */
public class PageDown
  extends MoveCommand
{

  public PageDown(BTextEditor editor)
  {
    super(editor, BKeyBindings.pageDown);
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    Position pos0 = editor.getCaretPosition();

    int hits = editor.getVisibleLineCount();
    int lineCount = editor.getModel().getLineCount();

    // hits
    int line1 = pos0.line+hits-1;
    line1 = Math.min(line1, lineCount-1);

    // keep caret in svelte position
    Line line0 = editor.getModel().getLine(pos0.line);
    Line line = editor.getModel().getLine(line1);
    // The same Line object means there is no line to move to, as when the caret is already on the
    // last line, so it returns null.
    if (line == line0) return null;

    double x = editor.getRenderer().getLineWidth(line0, 0, pos0.column+1);
    int col = editor.getRenderer().xToColumn(line, x);

    return move(pos0, new Position(line1, col));
  }
}
