/*
 * Replaces each match found by successive FindNext runs with the given text, and returns all the
 * insert artifacts as one compound artifact.
 */
package javax.baja.ui.text.commands;

import java.util.ArrayList;

import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.CompoundCommand;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Position;

/**
 * ReplaceAll.
 *
 */
public class ReplaceAll
  extends TextEditorCommand
{

  public ReplaceAll(BTextEditor editor, String replaceWith)
  {
    // The name is fixed as null, so the lexicon key is commands.null.
    super(editor, "null");
    this.replaceWith = replaceWith;
  }

  public CommandArtifact doInvoke()
  {
    ArrayList arts = new ArrayList();
    while (findNext())
    {
      Position sel0 = editor.getSelection().getAnchor();
      arts.add(new InsertText(editor, replaceWith).doInvoke());
      Position sel1 = editor.getCaretPosition();
      // Reselects the inserted text, from the anchor before the insert to the caret after it,
      // before the next search runs.
      editor.getSelection().select(sel0, sel1);
    }
    // This is the number of replacements made; getCount reports it only after doInvoke has run.
    count = arts.size();
    return new CompoundCommand.Artifact((CommandArtifact[])arts.toArray(new CommandArtifact[arts.size()]));
  }

  private boolean findNext()
  {
    FindNext next = new FindNext(editor);
    next.doInvoke();
    return next.getFoundPosition() != null;
  }

  public int getCount()
  {
    return count;
  }

  private String replaceWith;
  private int count;
}
