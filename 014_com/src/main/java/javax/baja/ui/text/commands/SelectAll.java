/*
 * Selects the editor's entire text on the select-all key and returns no artifact, so there is
 * nothing to undo.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;

/**
 * SelectAll
 */
public class SelectAll
  extends TextEditorCommand
{

  public SelectAll(BTextEditor editor)
  {
    super(editor, BKeyBindings.selectAll);
  }

  public CommandArtifact doInvoke()
  {
    editor.getSelection().selectAll();
    return null;
  }
}
