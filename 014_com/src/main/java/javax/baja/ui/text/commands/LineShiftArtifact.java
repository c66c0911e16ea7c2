package javax.baja.ui.text.commands;

import javax.baja.nre.util.TextUtil;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Position;
import javax.baja.ui.text.TextModel;

/**
 * LineShiftArtifact indents (right) or unindents (left) every line the
 * selection touches by the tab width, and undoes it.
 */
public class LineShiftArtifact
  implements CommandArtifact
{
  public LineShiftArtifact(BTextEditor editor, boolean right)
  {
    this.editor = editor;
    this.right = right;
    Position start = editor.getSelection().getStart();
    Position end = editor.getSelection().getEnd();
    line0 = start.line;
    // a selection ending at column 0 does not take in that line
    line1 = (end.column == 0 && end.line > start.line) ? end.line-1 : end.line;
    // shifted[i] keeps how many spaces line line0+i gained or lost, so undo reverses exactly that
    // many.
    shifted = new int[line1-line0+1];
  }

  public void redo()
  {
    if (right) indent(); else unindent(shiftWidth());
  }

  public void undo()
  {
    TextModel model = editor.getModel();
    for (int i=0; i<shifted.length; ++i)
    {
      int n = shifted[i];
      // A line that unindent found no leading spaces on is left alone.
      if (n == 0) continue;
      if (right)
        model.remove(new Position(line0+i, 0), new Position(line0+i, n-1));
      else
        model.insert(new Position(line0+i, 0), TextUtil.getSpaces(n));
    }
    reselect();
  }

  private void indent()
  {
    TextModel model = editor.getModel();
    int n = shiftWidth();
    for (int i=0; i<shifted.length; ++i)
    {
      model.insert(new Position(line0+i, 0), TextUtil.getSpaces(n));
      shifted[i] = n;
    }
    reselect();
  }

  private void unindent(int width)
  {
    TextModel model = editor.getModel();
    for (int i=0; i<shifted.length; ++i)
    {
      char[] buf = model.getLine(line0+i).buffer;
      int n = 0;
      while (n < width && n < buf.length && buf[n] == ' ') n++;
      if (n > 0) model.remove(new Position(line0+i, 0), new Position(line0+i, n-1));
      shifted[i] = n;
    }
    reselect();
  }

  private void reselect()
  {
    TextModel model = editor.getModel();
    Position a = new Position(line0, 0);
    // The selection covers whole lines: up to the start of the next line, or to the end of line1
    // when it is the last line.
    Position b = (line1+1 < model.getLineCount()) ? new Position(line1+1, 0)
      : new Position(line1, model.getLine(line1).getColumnCount());
    editor.getSelection().select(a, b);
  }

  private int shiftWidth()
  {
    int n = editor.getOptions().getTabToSpaceConversion();
    // A conversion of zero or less still shifts by one space.
    return n > 0 ? n : 1;
  }

  final BTextEditor editor;
  final boolean right;
  final int line0;
  final int line1;
  final int[] shifted;
}
