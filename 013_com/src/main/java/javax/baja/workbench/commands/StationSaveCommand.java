/*
 * Saves the station that the base object resolves to, by following an ord to the station's root
 * slot.
 */
package javax.baja.workbench.commands;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

public class StationSaveCommand extends Command
{
  public StationSaveCommand(BWidget owner, BObject base)
  {
    super(owner, UiLexicon.bajaui, "commands.stationSave");
    this.base = base;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    // The ord is resolved relative to base, so base decides which station gets saved.
    BStation station = (BStation) BOrd.make("station:|slot:/").get(base);
    station.save();
    return null;
  }

  BObject base;
}
