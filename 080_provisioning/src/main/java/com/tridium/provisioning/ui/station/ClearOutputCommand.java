/*
 * A toolbar command that empties the text of a station output pane; it keeps the pane passed in
 * and clears it on each invoke.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public class ClearOutputCommand
  extends Command
{

  /**
   * Constructor.
   */
  public ClearOutputCommand(BWidget owner, BStationProxyOutputPane outputPane)
  {
    super(owner, Lexicon.make("provisioning"), "ProvisioningStationDirector.command.clearOutput");
    this.outputPane = outputPane;
    // checkEnabled does nothing, so the command keeps its default enabled state regardless of
    // station status.
    checkEnabled();
  }

  /**
   * Check if enabled.
   */
  public void checkEnabled() {}

  /**
   * Invoke the command.
   */
  public CommandArtifact doInvoke()
  {
    try
    {
      // clear the current buffer
      outputPane.clearText();
    }
    catch(Throwable e)
    {
      // Errors are shown through CommandUtil rather than propagated to the caller.
      CommandUtil.error(this, e);
    }
    return null;
  }

  private BStationProxyOutputPane outputPane;
}
