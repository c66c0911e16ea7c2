/*
 * Shows a modal find query and, unless it is cancelled, searches forward with a FindNext, which
 * reads the current pattern itself.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.FindPattern;

/**
 * Find pops a dialog and then invokes FindNext.
 *
 */
public class Find
  extends TextEditorCommand
{
  public Find(BTextEditor editor)
  {
    super(editor, BKeyBindings.find);
  }

  public CommandArtifact doInvoke()
  {
    // If the modal lock is already held, nothing happens; the finally block always releases it.
    if (!tryLockModal()) return null;
    try
    {
      FindPattern pattern = FindPattern.query(editor);
      if (pattern == null) return null;
      return new FindNext(editor).doInvoke();
    }
    finally
    {
      unlockModal();
    }
  }
}
