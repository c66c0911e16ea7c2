/*
 * Adds an update-wizard command to the component menu of an RDBMS network. When invoked, the
 * command builds an RdbmsUpdateWizard for that network, with the menu's owner widget and context,
 * and runs it.
 */
package com.tridium.rdb.ui;

import com.tridium.rdb.util.RdbmsUpdateWizard;
import com.tridium.workbench.nav.BComponentMenuAgent;

import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

public class BRdbmsMenuAgent
  extends BComponentMenuAgent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsMenuAgent.class);

  protected BMenu doMakeMenu(BWidget owner, BObject object, Context cx)
  {
    BMenu menu = super.doMakeMenu(owner, object, cx);
    // Only BRdbmsNetwork objects get the extra separator and wizard entry; menus for other objects
    // are left as the base agent builds them.
    if (object instanceof BRdbmsNetwork)
    {
      menu.add(null, new BSeparator());
      // The command's label and icon are looked up under the "rdb.wizard" handle in this agent's
      // lexicon module.
      menu.add(WIZARD, new UpdateWizardCommand(this, owner, (BRdbmsNetwork)object, 
          getLexicon().module, "rdb.wizard", cx));
    }
    return menu;
  }

  public static final BRdbmsMenuAgent INSTANCE = new BRdbmsMenuAgent();

  private static class UpdateWizardCommand
    extends Command
  {
    public UpdateWizardCommand(BRdbmsMenuAgent agent, BWidget owner, BRdbmsNetwork rdbmsNetwork, BModule module,
                     String handleId, Context cx)
    {
      super(owner, module, handleId);
      this.agent = agent;
      this.rdbmsNetwork = rdbmsNetwork;
      this.cx = cx;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // A new wizard is made on each invoke, so every run starts from the network's current state.
      return RdbmsUpdateWizard.make(getOwner(), rdbmsNetwork, cx).doInvoke();
    }

    private BRdbmsNetwork rdbmsNetwork;
    private final BRdbmsMenuAgent agent;
    private Context cx;
  }

  private static final String WIZARD = "updateWizard";
}
