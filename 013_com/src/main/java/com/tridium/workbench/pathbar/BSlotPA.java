/*
 * Path bar agent for slot paths inside a component tree. explode turns one slot path into one
 * agent per ancestor prefix, so each segment becomes its own path bar entry, and each of those
 * agents is resolved when it is made. getCommands adds a Find command that opens the component
 * finder on the object this agent resolved to.
 */
package com.tridium.workbench.pathbar;

import com.tridium.workbench.util.BComponentFinder;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;

/**
 * BSlotPA is used to decorate a slot path within a component tree.
 *
 */
public class BSlotPA
  extends BPathBarAgent
{

  public Type getType() { return TYPE; }

  /**
   * @return exploded slot path query into it's parts
   */
  public BPathBarAgent[] explode()
  {
    // Example: absolute /a/b gives prefixes /a and /a/b, while relative a/b gives a and then a/b;
    // the scheme is kept. A path with no names gives an empty array.
    BOrd base = base();
    SlotPath query = (SlotPath)query();
    String[] names = query.getNames();
    BPathBarAgent[] r = new BPathBarAgent[names.length];
    String buf = "";
    for(int i=0; i<names.length; i++)
    {
      if (i == 0 && query.isRelative())
        buf += names[i];
      else
        buf += "/" + names[i];
      r[i] = make(new BSlotPA(), base, new SlotPath(query.getScheme(), buf));
    }
    return r;
  }

  /**
   * @return "Find" command to open the Component find dialog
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
    public Find(BSlotPA pa, BWidget owner)
    {
      super(owner, "Find");
      this.pathAgent = pa;
      icon = findIcon;
    }
    public CommandArtifact doInvoke()
    {
      // The owner is cast to BWbShell, so this command must be built with a shell as its owner, as
      // getCommands does; the resolved object must be a component.
      BComponentFinder.open((BWbShell)getOwner(), getLabel(), pathAgent.resolved().asComponent());
      return null;
    }
    private final BSlotPA pathAgent;
  }

  static final BImage findIcon = BImage.make("module://icons/x16/find.png");

////////////////////////////////////////////////////////////////
// StaticClass
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSlotPA.class);

}
