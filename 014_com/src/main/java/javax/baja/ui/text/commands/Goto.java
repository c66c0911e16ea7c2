/*
 * Prompts for a one-based line number and moves the caret to the start of that line, clamped to
 * the model's lines.
 */
package javax.baja.ui.text.commands;

import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Position;
import javax.baja.ui.util.UiLexicon;

/**
 * Goto launches a dialog to move to a specific line number.
 *
 */
public class Goto
  extends MoveCommand
{
  public Goto(BTextEditor editor)
  {
    super(editor, BKeyBindings.goTo);
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    if (!tryLockModal()) return null;
    try
    {
      // prompt
      String prompt = UiLexicon.bajaui().getText("search.goto");
      // The previous entry, shared by all Goto instances through the static field, is offered as
      // the default.
      String result = BDialog.prompt(editor, prompt, lastGotoLine+"", 8);
      if (result == null) return null;
      // Non-numeric input throws NumberFormatException out of doInvoke. The raw number is
      // remembered even when it is out of range.
      lastGotoLine = Integer.parseInt(result);

      // clip position
      int maxLine = editor.getModel().getEndPosition().line;
      int line    = Math.max(0, Math.min(lastGotoLine-1, maxLine));
      Position pos = new Position(line, 0);

      // move
      return move(editor.getCaretPosition(), pos);
    }
    finally
    {
      unlockModal();
    }
  }

  static int lastGotoLine = 1;
}
