/*
 * Searches backward in the model for the current find pattern. A match is selected and its
 * one-based line and column are shown in the shell status; otherwise a no-more message naming the
 * pattern is shown. It returns null, so searching adds nothing to undo history.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.FindPattern;
import javax.baja.ui.text.Position;
import javax.baja.ui.util.UiLexicon;

/**
 * FindPrev is to find the previous in a reverse find session.
 *
 */
public class FindPrev
  extends TextEditorCommand
{
  public FindPrev(BTextEditor editor)
  {
    super(editor, BKeyBindings.findPrev);
  }

  public Position getFoundPosition()
  {
    return foundPosition;
  }

  public CommandArtifact doInvoke()
  {
    FindPattern pattern = FindPattern.getCurrent();
    String match        = pattern.string;

    Position pos = editor.getModel().findPrev(pattern);
    if (pos != null)
    {
      // The hit stays available through getFoundPosition. A miss leaves the previous hit in place.
      foundPosition = pos;
      Position endPos = new Position(pos.line, pos.column+match.length());
      editor.getSelection().select(pos, endPos);
      editor.getShell().showStatus("Line: "+(pos.line+1)+" Column: "+(pos.column+1));
    }
    else
    {
      editor.getShell().showStatus(UiLexicon.bajaui().getText("noMore") + ": "+match);
    }
    return null;
  }

  Position foundPosition;
}
