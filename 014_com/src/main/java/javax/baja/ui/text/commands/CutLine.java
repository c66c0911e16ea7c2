/*
 * Cuts the caret's whole line: it selects from column 0 to the line's full column count, then
 * calls the model's cut.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;

/**
 * CutLine will cut the whole current line
 * and put the removed text into the clipboard.
 *
 */
public class CutLine extends EditCommand
{

  public CutLine(BTextEditor editor)
  {
    super(editor, BKeyBindings.cutLine);    
  }
  
  public CommandArtifact doInvoke()
  {
    Position pos = editor.getCaretPosition();
    Line line = editor.getModel().getLine(pos.line);
    Position ss = new Position(pos.line, 0);
    Position ee = new Position(pos.line, line.getColumnCount());
    // A line with zero columns leaves the selection untouched and cuts nothing.
    if (ss.equals(ee)) return null;
    editor.getSelection().select(ss, ee);
    editor.getModel().cut();
    return null;
  }
  
}
