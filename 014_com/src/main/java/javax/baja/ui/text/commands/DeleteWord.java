package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;
import javax.baja.ui.text.Segment;

/**
 * DeleteWord will remove from the caret position to
 * the end of the segment at the caret.  If there is no
 * segment at the caret, the newline ending the line
 * is deleted.
 *
 */
public class DeleteWord extends EditCommand
{

  public DeleteWord(BTextEditor editor)
  {
    super(editor, BKeyBindings.deleteWord);    
  }
  
  public CommandArtifact doInvoke()
  {
    Position start = editor.getCaretPosition();
    Position end = null;

    // search for current segment
    Line line = editor.getModel().getLine(start.line);
    // Inside a segment, deletion runs from the caret to the segment end, so a caret mid-word
    // removes only the rest of the word.
    Segment seg = line.getSegmentAt(start.column);
    if (seg != null)
    {      
      // if in segment, then convert seg to end position
      end = new Position(start.line, seg.offset + seg.length);
    }      
    else 
    {
      // With no segment, the line's newline is deleted from the end of its text, whatever the
      // caret column. On the last line this is a no-op.
      if (start.line+1 < editor.getModel().getLineCount())
      {
        // if in whitespace goto end of line | delete single newline
        start = new Position(start.line, line.getColumnCountWithoutNewline());
        end = new Position(start.line, start.column + 1);
      }
    }      

    if (end != null)      
    {
      // remove from start to end
      return remove(start, end); 
    }
    else 
    {
      // or else no-op 
      return null;
    }     
  }
  
}
