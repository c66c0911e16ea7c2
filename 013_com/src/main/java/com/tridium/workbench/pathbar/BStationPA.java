/*
 * Path bar agent for a station. Its only addition to the base agent is a Find command that opens
 * the component finder on the station's root component, so the whole station is searched.
 */
package com.tridium.workbench.pathbar;

import com.tridium.workbench.util.BComponentFinder;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;

/**
 * BStationPA is used to decorate a station within a workbench.
 *
 */
public class BStationPA
  extends BPathBarAgent
{

  public Type getType() { return TYPE; }

  /**
   * @return "Find" command which will search the contents of the station
   *         via the BComponentFinder
   */
  public Command[] getCommands(BWbShell shell)
  {
    return new Command[] { new Find(this, shell) };
  }

////////////////////////////////////////////////////////////////
// Find
////////////////////////////////////////////////////////////////

  static class Find
    extends Command
  {
    public Find(BStationPA pa, BWidget owner)
    {
      super(owner, "Find");
      pathAgent = pa;
      icon = findIcon;
    }
    public CommandArtifact doInvoke()
    {
      // Resolves station:|slot:/ against the agent's base, or alone when the base is null, when
      // the command is invoked rather than when it is built. The root is used whatever object the
      // agent itself resolved to, and the cast fails if the result is not a BComponent.
      BComponent c = (BComponent)(
        pathAgent.base().isNull() ? BOrd.make("station:|slot:/") : BOrd.make(pathAgent.base(), "station:|slot:/")
        ).resolve().get();
      // The owner is cast to BWbShell, so the command must be created with a shell, as getCommands
      // does.
      BComponentFinder.open((BWbShell)getOwner(), getLabel(), c);
      return null;
    }
    private final BStationPA pathAgent;
  }

  static final BImage findIcon = BImage.make("module://icons/x16/find.png");

////////////////////////////////////////////////////////////////
// StaticClass
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BStationPA.class);

}
