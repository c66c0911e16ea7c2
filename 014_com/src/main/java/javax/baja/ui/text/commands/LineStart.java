/*
 * Moves the caret toward the start of the current line in two presses: first to the first
 * non-whitespace column, then from there to column 0.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;

/**
 * LineStart moves the caret to the start of the current line.
 *
 */
public class LineStart
  extends MoveCommand
{
  public LineStart(BTextEditor editor)
  {
    super(editor, BKeyBindings.lineStart);
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    Position pos = editor.getCaretPosition();
    if (pos.column == 0) return null;
    Line line = editor.getModel().getLine(pos.line);
    
    int cIndent = pos.column;
    // Clamping to the last segment keeps getSegmentAt in range when the caret sits at or past the
    // end of the line.
    if (cIndent >= line.getColumnCount())
      cIndent = line.getColumnCount()-1;

    // Scanning down from the caret leaves cIndent at the lowest non-whitespace index at or before
    // it. For "    foo" with the caret at 6 that is 4. A second press at 4 matches the caret and
    // drops to 0, and a caret inside the leading blanks also goes to 0.
    for (int i=cIndent; i>=0; --i)
      if (!line.getSegmentAt(i).isWhitespace())
        cIndent = i;

    if (pos.column==cIndent)
      cIndent = 0;
    
    Position lineStart = new Position(pos.line, cIndent);
    editor.updateAnchorX(lineStart);
    return move(pos, lineStart);
  }
}
