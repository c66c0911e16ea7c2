package javax.baja.ui;

/**
 * What an invoked command leaves behind so that it can be undone
 * and redone through the UndoManager.
 */
public interface CommandArtifact
{
  /**
   * Reverses what the command did; redo applies it again after an undo.
   */
  public void undo()
    throws Exception;

  public void redo()
    throws Exception;
}
