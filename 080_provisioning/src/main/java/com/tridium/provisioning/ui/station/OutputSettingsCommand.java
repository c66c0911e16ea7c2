/*
 * A command that edits a station's two log buffer settings in a modal OK/Cancel dialog. It
 * pre-fills integer editors from the station's current values. On OK, it writes both values back
 * as station properties and asks the station to apply them. It is enabled whenever the station's
 * status is not unknown.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.provisioning.station.BStationProxy;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.platform.BStationStatus;
import javax.baja.sys.BInteger;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * OutputSettingsCommand
 */
public class OutputSettingsCommand
    extends Command
{
  
  /**
   * Constructor.
   */
  public OutputSettingsCommand(BWidget owner)
  {
    super(owner, lex, "ProvisioningStationDirector.command.outputSettings");
  }

  /**
   * Set the station context.
   */
  public void loadStation(BStationProxy station)
  {
    this.station = station;
    checkEnabled();
  }

  /**
   * Check if enabled.
   */
  public void checkEnabled()
  {
    // Requires loadStation to have set the station first.
    setEnabled(station.getStationStatus() != BStationStatus.unknown);
  }

  /**
   * Invoke the command.
   */
  public CommandArtifact doInvoke()
  {
    try
    {
      // Two columns hold label and editor pairs: buffer size on the first row and buffer file size
      // on the second.
      BGridPane inner = new BGridPane(2);
      BIntegerFE logBufferSize = new BIntegerFE();
      logBufferSize.loadValue(BInteger.make(station.getLogBufferSize()));
      BIntegerFE logBufferFileSize = new BIntegerFE();
      logBufferFileSize.loadValue(BInteger.make(station.getLogBufferFileSize()));
      // Row labels come from the "platDaemon" lexicon, while the command name and dialog title
      // come from "provisioning".
      LabelUtil.addLabelWidgetPair(inner, LexiconText.make("platDaemon","ProvisioningStationDirector.command.outputSettings.logBufferSize"),logBufferSize);
      LabelUtil.addLabelWidgetPair(inner, LexiconText.make("platDaemon","ProvisioningStationDirector.command.outputSettings.logBufferFileSize"),logBufferFileSize);

      // Only OK commits; Cancel or closing the dialog leaves the station's values unchanged.
      if (BDialog.OK == BDialog.open(getOwner(), 
                                     lex.getText("ProvisioningStationDirector.command.outputSettings.dlgTitle"),
                                     inner, BDialog.OK_CANCEL))
      {
        // Both properties are set before updateLogBufferSize, so that call sees the new pair
        // together.
        station.set(BStationProxy.logBufferSize, (BInteger) logBufferSize.saveValue());
        station.set(BStationProxy.logBufferFileSize, (BInteger) logBufferFileSize.saveValue());
        station.updateLogBufferSize();
      }
    }
    catch(Throwable e)
    {
      // Errors from editing, casting or applying the settings are reported, not thrown.
      CommandUtil.error(this, e);
    }
    return null;
  }

  private BStationProxy station;
  private static Lexicon lex = Lexicon.make("provisioning");
}
