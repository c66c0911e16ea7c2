package javax.baja.ui;

import java.util.Stack;

import javax.baja.ui.util.UiLexicon;

/**
 * UndoManager is a helper class to support
 * an object's undo/redo history.  Typically,
 * a widget manages an instance of UndoManager
 * for all edit operations to that widget.
 *
 */
public class UndoManager
{

  /**
   * Construct an UndoManager for the
   * specified owner Widget.
   */
  public UndoManager(BWidget owner)
  {
    // Both commands target the owner, and error dialogs are parented to it.
    if (owner == null) throw new NullPointerException("Null owner");
    this.owner = owner;
    undoCommand = new UndoCommand(owner);
    redoCommand = new RedoCommand(owner);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  /**
   * Get the maximum number of CommandArtifacts
   * maintained on the undo stack.
   */
  public int getMaxArtifacts()
  {
    return maxArtifacts;
  }
  
  /**
   * Set the maximum number of CommandArtifacts
   * maintained.
   */
  public synchronized void setMaxArtifacts(int val)
  {
    // Shrinking drops the oldest undos first; redos are cleared too, so a redo cannot run past a
    // trimmed history.
    if (undos.size() > val)
    {
      while(undos.size() > val) undos.remove(0);
      redos.clear();
    }
    this.maxArtifacts = val;
  }
    
////////////////////////////////////////////////////////////////
// Artifact Stack
////////////////////////////////////////////////////////////////
  
  /**
   * Get the command used to invoke undo.
   */
  public Command getUndoCommand()
  {
    return undoCommand;
  }
  
  /**
   * Get the command used to invoke redo.
   */
  public Command getRedoCommand()
  {
    return redoCommand;
  }
  
  /**
   * Perform an undo operation on the top
   * most artifact from the stack.  The artifact
   * is removed from the undo stack and added to
   * the redo stack.
   */
  public synchronized void undo()
  {
    if (undos.size() == 0) return;
    // The artifact moves to redo before undo() runs, so it stays there even if undo() throws.
    CommandArtifact art = (CommandArtifact)undos.pop();
    redos.push(art);

    try 
    {
      art.undo();
    }
    catch(Throwable err)
    {
      // Errors are shown to the user rather than raised, so the command's enable state is still
      // refreshed.
      err.printStackTrace();
      
      String title = UiLexicon.bajaui().getText("dialog.error");
      String msg = UiLexicon.bajaui().getText("undo.error");

      BDialog.error(owner, title, msg, err);
    }

    checkCommandEnables();
  }
 
  /**
   * Perform a redo operation on the top
   * most artifact from the stack.  The artifact
   * is removed from the redo stack and added to
   * the undo stack.
   */
  public synchronized void redo()
  {
    if (redos.size() == 0) return;
    // As in undo(), the artifact is moved before redo() runs, even if it fails.
    CommandArtifact art = (CommandArtifact)redos.pop();
    undos.push(art);

    try 
    {
      art.redo();
    }
    catch(Throwable err)
    {
      err.printStackTrace();
      
      String title = UiLexicon.bajaui().getText("dialog.error");
      String msg = UiLexicon.bajaui().getText("redo.error");
      
      BDialog.error(owner, title, msg, err);
    }

    checkCommandEnables();
  }

  /**
   * Add a new Artifact.  The artifact is 
   * pushed on the undo stack and the entire
   * redo stack is cleared.
   */
  public synchronized void addArtifact(CommandArtifact artifact)
  {
    // The check runs before the push, so the stack can hold maxArtifacts + 1 entries; with 10 it
    // reaches 11.
    if (undos.size() > maxArtifacts) undos.remove(0);
    undos.add(artifact);
    // A new edit invalidates every redo.
    redos.clear();

    checkCommandEnables();
  }
  
  /**
   * Discard all the previously recorded artifacts.
   * Both the undo and redo stacks are cleared.
   */
  public synchronized void discardAllArtifacts()
  {
    undos.clear();
    redos.clear();

    checkCommandEnables();      
  }
  
  private void checkCommandEnables()
  {
    // Keeps the undo and redo commands enabled only while their stack has entries.
    undoCommand.setEnabled(undos.size() > 0);
    redoCommand.setEnabled(redos.size() > 0);
  }
  
  ///////////////////////////////////////////////////////////////
  // Commands
  ///////////////////////////////////////////////////////////////

  class UndoCommand extends Command
  {
    UndoCommand(BWidget target)
    {
      // Label, icon and accelerator come from the bajaui lexicon key commands.undo.
      super(target, UiLexicon.bajaui().module, "commands.undo");
      setEnabled(false);
    }
    
    /**
     * Returns null so the undo itself is not recorded as a new artifact.
     */
    public CommandArtifact doInvoke() { UndoManager.this.undo(); return null; }
  }

  class RedoCommand extends Command
  {
    RedoCommand(BWidget target)
    { 
      super(target, UiLexicon.bajaui().module, "commands.redo");
      setEnabled(false);
    }
    
    /**
     * Returns null for the same reason as the undo command.
     */
    public CommandArtifact doInvoke() { UndoManager.this.redo(); return null; }
  }

////////////////////////////////////////////////////////////////
// Interfaces
////////////////////////////////////////////////////////////////
  
  /** 
   * A Scope Widget implements the UndoManager.Scope
   * interface to indicate that it has the current UndoManager.
   */
  public interface Scope
  {
    /**
     * Get the installed UndoManager in this scope.
     */
    public UndoManager getInstalledUndoManager();
   
    /** 
     * Set the installed UndoManager.
     */
    public void setInstalledUndoManager(UndoManager undo);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected final BWidget owner;
  private UndoCommand undoCommand;
  private RedoCommand redoCommand;
  private Stack undos = new Stack();
  private Stack redos = new Stack();
  /**
   * Default history depth.
   */
  private int maxArtifacts = 10;
}
