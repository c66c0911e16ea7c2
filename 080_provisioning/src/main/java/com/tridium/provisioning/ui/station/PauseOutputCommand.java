/*
 * A toggle command that pauses or resumes a station output pane. Its label and description flip
 * with the selection state. Invoking it stops the pane's updates when selected and reloads the
 * stream when cleared. An unknown station status forces it unselected and disabled.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.util.Lexicon;

/**
 * PauseOutputCommand
 */
public class PauseOutputCommand
    extends ToggleCommand
{
  public PauseOutputCommand(BAbstractButton owner, BStationProxyOutputPane outputPane)
  {
    // The key is empty because label and description are computed by the overrides below.
    super(owner, lex, "");
    this.outputPane = outputPane;
  }

  public void checkEnabled()
  {
    // Needs the pane to already hold a station. An unknown status also clears the selection, so
    // the button cannot stay in the paused state while disabled.
    if (outputPane.getStation().getStationStatus() == BStationStatus.unknown)
    {
      setSelected(false);
      setEnabled(false);
    }
    else
      setEnabled(true);
  }

  public String getLabel()
  {
    // When selected (paused), the label offers loading output again; otherwise it offers pausing.
    if (isSelected())
      return lex.getText("ProvisioningStationDirector.pauseOutputCommand.loadOutput.label");
    else
      return lex.getText("ProvisioningStationDirector.pauseOutputCommand.pauseOutput.label");
  }

  public String getDescription()
  {
    if (isSelected())
      return lex.getText("ProvisioningStationDirector.pauseOutputCommand.loadOutput.description");
    else
      return lex.getText("ProvisioningStationDirector.pauseOutputCommand.pauseOutput.description");
  }

  public CommandArtifact doInvoke()
  {
    try
    {
      ((BAbstractButton) getOwner()).setText(getLabel());
      if (isSelected())
        outputPane.stopUpdates();
      else
        outputPane.load();
    }
    catch(Throwable t)
    {
      CommandUtil.error(this, t);
    }

    return null;
  }

  private BStationProxyOutputPane outputPane;
  private static Lexicon lex = Lexicon.make("provisioning");
}
