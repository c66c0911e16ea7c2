/*
 * Station manager command that invokes the join action on each selected station. It is active only
 * when the enclosing network has a supervisor export tag network extension. It is enabled only
 * while at least one non-folder row is selected.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.BJoinAction;
import com.tridium.exporttags.BSupervisorExportTagNetworkExt;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ui.BStationManager;
import com.tridium.nd.ui.BStationMgrCommand;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.folder.FolderController;

public final class BStationJoinMgrCommand
    extends BStationMgrCommand
{
  public static final Type TYPE = Sys.loadType(BStationJoinMgrCommand.class);
  public final Type getType() { return TYPE; }

  private static final Lexicon lex = Lexicon.make(BStationJoinMgrCommand.class);

  public BStationJoinMgrCommand()
  {
  }


  protected final int getCommandFlags()    
  { 
    return 7; 
  }


  protected final String getCommandKeybase() { return "commands.join"; }
  protected final Lexicon getCommandLexicon() { return lex; }

  /**
   * Invoke the join action for each selected station
   */
  protected final CommandArtifact invokeCommand(BStationManager manager, CommandEvent event) throws Exception
  {

    // Folder rows are left out, so each element is cast to BNiagaraStation.
    BComponent[] stations =
        ((FolderController)manager.getController()).getSelectedComponentsWithoutFolders();

    for (int i = 0; i < stations.length; ++i)
    {
      BNiagaraStation station = (BNiagaraStation) stations[i];
      // invoke using the action
      Action action = station.getAction( ((BJoinAction)station.getMixIn(BJoinAction.TYPE)).getName());
      station.invoke(action, null);
    }
    return null;
  }

  
  /**
   * Command is only active if the Niagara network has a supervisor export tag network extension.
   */
  public final boolean isCommandActive(BStationManager manager)
  {
    // findNiagaraNetwork walks up from the manager's current value to the nearest BNiagaraNetwork.
    // That network is leased so its children are loaded before the extensions are counted.
    BComponent parentComp = (BComponent) manager.getCurrentValue();

    BNiagaraNetwork network = findNiagaraNetwork(parentComp);

    network.lease();

    boolean hasSubscriptionsExt = false;
    if (network.getChildren(BSupervisorExportTagNetworkExt.class).length > 0)
    {
      hasSubscriptionsExt = true;
    }

    return hasSubscriptionsExt;
  }


  /**
   * Command is only enabled if a station is selected
   */
  protected final boolean isCommandEnabled(BStationManager manager)
  {
    boolean cmdEnabled = false;
    FolderController folderController = (FolderController) manager.getController();
    BComponent[] stations = folderController.getSelectedComponentsWithoutFolders();
    if (stations.length > 0)
    {
      cmdEnabled = true;
    }
    return cmdEnabled;
  }

  /**
   * Recursive walk up the parent chain that returns comp itself when it is already a network.
   */
  private final BNiagaraNetwork findNiagaraNetwork(BComponent comp)
  {
    if (comp instanceof BNiagaraNetwork)
    {
      return (BNiagaraNetwork)comp;
    }

    return findNiagaraNetwork((BComponent)comp.getParent());
  }
}
