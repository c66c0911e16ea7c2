package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Position;

/**
 * Delete the current character.  If at the end 
 * of the current line delete the newline and concatenate
 * the following line with the current line.
 */
public class Delete extends EditCommand
{

  public Delete(BTextEditor editor)
  {
    super(editor, BKeyBindings.delete);
  }
  
  public CommandArtifact doInvoke()
  {
    Position pos = editor.getCaretPosition();    
    Position end = editor.getModel().getEndPosition();
    // Before the document end, the character at the caret is removed; at a line end this is the
    // newline, which joins the lines. At the document end, only an existing selection is removed.
    if (pos.line < end.line || pos.column < end.column)
 	return remove(pos, pos);
    else return remove(null, null); // remove current selection
  } 
  
}
