package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Position;

/**
 * TabForward.
 *
 */
public class TabForward
  extends EditCommand
{

  public TabForward(BTextEditor editor)
  {
    super(editor, BKeyBindings.tabForward);
  }

  public CommandArtifact doInvoke()
  {
    if (!editor.isEditable()) return null;

    // With no selection it inserts spaces up to the next tab stop; with a selection it shifts the
    // selected lines.
    if (editor.getSelection().isEmpty())
    {
      Position pos = editor.getCaretPosition();
      int tabr = editor.getOptions().getTabToSpaceConversion();
      // With tabr 4 at column 6, 4 - 6 % 4 is 2, giving 2 spaces, which moves the caret to column 8.
      // On a tab stop it inserts a full tab width.
      int space = tabr - pos.column % tabr;
      char[] ca = new char[space];
      for (int i=0; i<ca.length; ++i) ca[i] = ' ';
      return insert(ca);
    }
    else
    {
      LineShiftArtifact artifact = new LineShiftArtifact(editor, true);
      artifact.redo();
      return artifact;
    }
  }
}
