/*
 * Comments or uncomments the selected lines with a leading //, replacing those lines' text in the
 * model. Its artifact re-runs the same toggle for both undo and redo.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Position;

/**
 * ToggleSlashSlash.
 *
 */
public class ToggleSlashSlash
  extends TextEditorCommand
{

  public ToggleSlashSlash(BTextEditor editor)
  {
    super(editor, BKeyBindings.toggleSlashSlash);
  }

  public CommandArtifact doInvoke()
  {
    // With nothing selected there is no line range, so there is no artifact.
    if (editor.getSelection().isEmpty()) return null;
    return new Artifact(editor).invoke();
  }

  static class Artifact
    implements CommandArtifact
  {
    Artifact(BTextEditor editor)
    {
      Position pos0 = editor.getSelection().getStart();
      Position pos1 = editor.getSelection().getEnd();
      this.editor = editor;
      this.line0 = pos0.line;
      this.line1 = pos1.column > 0 ? pos1.line : pos1.line-1;
    }

    Artifact invoke()
    {
      String s = toggle(getLines());
      Position pos0 = new Position(line0, 0);
      // Removes from column 0 of the first line through the full column count of the last line,
      // then inserts the new text at that same start.
      Position pos1 = new Position(line1, editor.getModel().getLine(line1).getColumnCount());
      editor.getModel().remove(pos0, pos1);
      editor.getModel().insert(pos0, s);
      return this;
    }

    private String toggle(String[] lines)
    {
      // The first line picks the direction. If it lacks //, each line without one gets it;
      // otherwise each line starting with // loses it.
      boolean on = !lines[0].startsWith("//");

      StringBuffer buf = new StringBuffer();
      for (int i=0; i<lines.length; ++i)
      {
        String line = lines[i];
        int start = 0;
        if (on)
        {
          if (!line.startsWith("//"))
            buf.append('/').append('/');
        }
        else
        {
          if (line.startsWith("//"))
            start = 2;
        }
        // Lines are joined with nothing between them, so any line break must come from each line's
        // own buffer.
        for (int j=start; j<line.length(); ++j)
          buf.append(line.charAt(j));
      }

      return buf.toString();
    }

    private String[] getLines()
    {
      String[] lines = new String[line1 - line0 + 1];
      for (int i=0; i<lines.length; ++i)
        lines[i] = new String(editor.getModel().getLine(i+line0).buffer);
      return lines;
    }

    public void undo()
    {
      invoke();
    }

    public void redo()
    {
      invoke();
    }

    BTextEditor editor;
    int line0;
    int line1;
  }
}
