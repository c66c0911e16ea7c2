package com.tridium.nd.ui;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrController;

/**
 * BStationMgrCommand is the base class for
 * extending commands in the station manager.
 *
 */
public abstract class BStationMgrCommand
  extends BObject
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationMgrCommand.class);

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  /**
   * Make the command instance.
   */
  public MgrController.IMgrCommand makeCommand(BStationManager stationManager)
  {
    // Each call builds a new Cmd bound to one manager; the BStationMgrCommand instance is shared
    // through it.
    return new Cmd(this, stationManager);
  }

  /**
   * Get the Lexicon associated with this command.
   */
  protected abstract Lexicon getCommandLexicon();

  /**
   * Get the keybase used for looking up
   * command label and help text.
   */
  protected abstract String getCommandKeybase();

  /**
   * Get the flags used for the command.
   */
  protected abstract int getCommandFlags();

  /**
   * Invoke this command on the specified station manager.
   */
  protected abstract CommandArtifact invokeCommand(BStationManager stationManager,
                                                   CommandEvent event)
          throws Exception;

  /**
   * Is this command enabled?
   */
  protected abstract boolean isCommandEnabled(BStationManager stationManager);

  /**
   * Is this command active?
   */
  public abstract boolean isCommandActive(BStationManager stationManager);

  public static class Cmd
          extends MgrController.MgrCommand
  {

    /**
     * Label and help are looked up in the subclass lexicon under its keybase, and the subclass
     * flags replace the default ones.
     */
    public Cmd(BStationMgrCommand command, BStationManager mgr)
    {
      super(mgr, command.getCommandLexicon(), command.getCommandKeybase());
      this.command = command;
      setFlags(command.getCommandFlags());
      this.mgr = mgr;
    }

    public CommandArtifact doInvoke(CommandEvent event)
            throws Exception
    {
      return command.invokeCommand(mgr, event);
    }

    /**
     * Updates the enabled status of this command.
     */
    public void updateCommand()
    {
      // The enabled state is checked again every time the controller updates commands, not once at
      // creation.
      boolean ok = command.isCommandEnabled(mgr);
      setEnabled(ok);
    }

    // private
    private BStationManager mgr;
    private final BStationMgrCommand command;
  }
}
