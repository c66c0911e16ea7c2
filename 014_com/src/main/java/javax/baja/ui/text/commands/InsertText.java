package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;

/**
 * InsertText inserts a string at the caret.  If a selection is
 * is currently made, then it is replaced by the string.
 *
 */
public class InsertText
  extends EditCommand
{
  public InsertText(BTextEditor editor, String text)
  {
    // Runs under the paste key binding and replaces any selection.
    this(editor, text.toCharArray());
  }

  public InsertText(BTextEditor editor, char[] text)
  {
    super(editor, BKeyBindings.paste);
    this.text = text;
  }

  public CommandArtifact doInvoke()
  {
    // Null when the editor is not editable.
    return insert(text);
  }

  private char[] text;
}
