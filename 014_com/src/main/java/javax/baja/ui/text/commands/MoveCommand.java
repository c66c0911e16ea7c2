/*
 * Caret-move logic shared by its subclasses, which compute a target and call move. move clips the
 * target into the buffer and applies a MoveCaretArtifact, then extends the selection when
 * shiftDown is set or clears it otherwise. The artifact is returned only when the editor's
 * undo-navigation option is on, so caret moves otherwise stay out of undo history.
 */
package javax.baja.ui.text.commands;

import javax.baja.sys.Property;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;

/**
 * MoveCommand is the base of commands to move the caret position.
 *
 */
public abstract class MoveCommand
  extends TextEditorCommand
{
  ////////////////////////////////////////////////////////////////
  // Constructor/Initialization
  ////////////////////////////////////////////////////////////////

  MoveCommand(BTextEditor editor, Property key)
  {
    super(editor, key);
  }

  MoveCommand(BTextEditor editor, String ord)
  {
    super(editor, ord);
  }

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  public boolean isShiftDown()
  {
    return this.shiftDown;
  }

  public void setShiftDown(boolean b)
  {
    this.shiftDown = b;
  }

  ////////////////////////////////////////////////////////////////
  // Move Methods
  ////////////////////////////////////////////////////////////////

  /**
   * Move the caret to the specified position.
   */
  public CommandArtifact move(Position oldPos, Position newPos)
  {
    newPos = clip(newPos);
    // A target that clips to the current caret position does nothing and returns null.
    if (oldPos.equals(newPos)) return null;
    MoveCaretArtifact artifact = new MoveCaretArtifact(editor, oldPos, newPos);
    artifact.redo();

    if (shiftDown)
    {
      // Extending from the existing anchor keeps the selection growing from where it began; with
      // no anchor the old caret becomes the fixed end.
      Position c = editor.getSelection().getAnchor();
      if (c == null) c = oldPos;
      editor.getSelection().select(c, newPos);
    }
    else
    {
      editor.getSelection().deselect();
    }

    if (editor.getOptions().getUndoNavigation()) return artifact;
    return null;
  }

  /**
   * Clip the specified position to be within the buffer.
   */
  Position clip(Position p)
  {
    int lastLine = editor.getModel().getLineCount()-1;
    int line     = p.line;
    int col      = p.column;

    // clip line
    if (line > lastLine) line = lastLine;
    if (line < 0) line = 0;

    // clip col if at the last line
    if (line == lastLine)
    {
      Line lastLineObj = editor.getModel().getLine(line);
      int lastCol      = lastLineObj.getColumnCount();
      if (col > lastCol) col = lastCol;
    }
    if (col < 0) col = 0;

    // return clipped
    return new Position(line, col);
  }

  ////////////////////////////////////////////////////////////////
  // MoveCaretArtifact
  ////////////////////////////////////////////////////////////////

  static class MoveCaretArtifact
    implements CommandArtifact
  {
    /**
     * Undo and redo move only the caret; the selection set by move is not restored.
     */
    MoveCaretArtifact(BTextEditor editor, Position oldPos, Position newPos)
    {
      this.editor = editor;
      this.oldPos = oldPos;
      this.newPos = newPos;
    }

    public void redo()
    {
      editor.moveCaretPosition(newPos);
    }

    public void undo()
    {
      editor.moveCaretPosition(oldPos);
    }

    private BTextEditor editor;
    private Position oldPos, newPos;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private boolean shiftDown;

}
