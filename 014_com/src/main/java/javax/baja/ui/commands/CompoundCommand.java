package javax.baja.ui.commands;

import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/**
 * Compound command that invokes a group of commands as one;
 * its artifact undoes them in reverse order and redoes them in order.
 */
public class CompoundCommand
  extends Command
{

  public CompoundCommand(BWidget owner, String name, Command[] commands)
  {
    super(owner, name);
    this.commands = commands;
  }
  
  /**
   * Held as given, not copied; changes to the caller's array after construction change what is
   * invoked.
   */
  private Command[] commands;
  

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public CommandArtifact doInvoke()
    throws Exception
  {
    // One artifact slot per command, same index, so undo and redo can walk them in matching order.
    CommandArtifact[] artifacts = new CommandArtifact[commands.length];
    // An exception from any command stops the loop; commands already run are not undone here and
    // no artifact is returned.
    for (int i=0; i < commands.length; ++i)
      artifacts[i] = commands[i].doInvoke();
    
    return new Artifact(artifacts);
  }
  
  public static class Artifact
    implements CommandArtifact
  {

    private CommandArtifact[] artifacts;
    
    public Artifact(CommandArtifact[] artifacts)
    {
      this.artifacts = artifacts;
    }
    
  ////////////////////////////////////////////////////////////////
  // CommandArtifact Methods
  ////////////////////////////////////////////////////////////////

    /**
     * Undo this command.
     */
    public void undo() throws Exception
    {
      // Reverse order so each undo sees the state its own command left behind; null artifacts come
      // from commands with nothing to undo.
      for (int i=artifacts.length-1; i >= 0; --i)
        if (artifacts[i] != null) artifacts[i].undo();
    }

    /**
     * Redo this command.
     */
    public void redo() throws Exception
    {      
      // Forward order replays the commands as first invoked.
      for (int i=0; i < artifacts.length; ++i)
        if (artifacts[i] != null) artifacts[i].redo();
    }
  }
}
