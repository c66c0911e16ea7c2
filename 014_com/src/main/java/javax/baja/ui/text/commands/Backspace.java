/*
 * Removes the character before the caret by passing remove a position one column to its left. At
 * column 0 it wraps to the end of the previous line.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;

/**
 * Backspace to the previous character and remove.
 */
public class Backspace extends EditCommand
{

  public Backspace(BTextEditor editor)
  {
    super(editor, BKeyBindings.backspace);
  }
  
  public CommandArtifact doInvoke()
  {
    Position pos = editor.getCaretPosition();    
    pos = new Position(pos.line, pos.column-1);
    if (pos.column < 0)
    {
      if (pos.line == 0) 
      {
        // At the very start of the document, nothing happens unless a selection exists; in that
        // case the position becomes the model start.
        if (editor.getSelection().isEmpty()) return null;
        else pos = editor.getModel().getStartPosition();
      }
      else 
      {
        Line prevLine = editor.getModel().getLine(pos.line-1);
        // Uses the column just past the previous line's last visible character.
        pos = new Position(pos.line-1, prevLine.getColumnCountWithoutNewline());
      }
    }
    return remove(pos, pos);
  }
  
}
