/*
 * Removes the current selection through an artifact, on the cut key binding.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;

/**
 * RemoveText.
 *
 */
public class RemoveText
  extends EditCommand
{

  public RemoveText(BTextEditor editor)
  {
    super(editor, BKeyBindings.cut);
  }

  public CommandArtifact doInvoke()
  {
    RemoveArtifact artifact = removeSelection();
    // When there is no artifact, nothing is applied and null is returned.
    if (artifact != null) artifact.redo();
    return artifact;
  }
}
