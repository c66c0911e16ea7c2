/*
 * Workbench view of a software container, with a tree of its contents on one side of a split pane
 * and a detail pane on the other that shows a spec or installable passed to showSpec or
 * showInstallable. Loading the container leases it and subscribes to its whole subtree. Every
 * later event is forwarded to the tree, and newly added components are subscribed too. One task
 * handler is created per view, passed to the station status table and exposed through
 * getTaskListener.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioning.software.BSoftwareContainer;

import javax.baja.gx.BInsets;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BSupervisorSoftwareManager is the UI for managing a BSoftwareContainer
 */
public class BSupervisorSoftwareManager
  extends BWbComponentView
{
  //region Constructor

  public BSupervisorSoftwareManager()
  {
    // Automatic registration is off so doLoadValue can register itself, with unbounded depth.
    autoRegisterForComponentEvents = false;
    tree = new BSoftwareContainerTree(this);
    setTransferWidget(tree);
    
    BSplitPane splitter = new BSplitPane(
      new BBorderPane(new BScrollPane(tree), BBorder.inset, BInsets.DEFAULT),
      details = new BInstallableSpecView());
    splitter.setDividerPosition(33);
    
    setContent(
      new BEdgePane(
        null,
        tree.getButtons(),
        null,
        null,
        new BBorderPane(
          new BBorderPane(
            splitter,
            10, 0, 4, 0),
          4, 10, 4, 10)) );
    
    listener = new DaemonSessionTaskHandler(this);
  }
  
  //endregion Constructor

  //region Base Class Methods

  @Override
  protected void doLoadValue(BObject object, Context context)
    throws Exception
  {
    BSoftwareContainer container = (BSoftwareContainer)object;
    // Leases the container at the largest depth before the tree loads it, then subscribes to
    // events at that same depth.
    container.lease(Integer.MAX_VALUE);
    tree.load(container);
    registerForComponentEvents(container, Integer.MAX_VALUE);
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    // The tree sees every event before any new subscription is made.
    tree.handleComponentEvent(event);
    
    // subscribe to newly added components (event id 1)
    if ((event.getId() == 1) && (event.getValue() instanceof BComponent)) 
    {
      // An id-1 event carrying a component gets that component subscribed as well, so events from
      // children added after the load still arrive.
      registerForComponentEvents((BComponent)event.getValue(), Integer.MAX_VALUE);
    }
  }
  
  //endregion Base Class Methods

  //region Actions

  public void checkStations(BInstallable installable)
    throws Exception
  {
    if (installable != null)
    {
      // A null installable does nothing; otherwise the status table opens with the container's
      // provisioning service and this view's task handler.
      StationSoftwareStatusTable.show(this, getSoftwareContainer().getProvisioningService(), installable, listener);
    }
  }

  //endregion Actions

  //region Installable selection

  void showSpec(BInstallableSpec spec)
  {
    details.loadValue(spec); 
  }

  void showInstallable(BInstallable installable)
  {
    details.loadValue(installable); 
  }

  //endregion Installable selection

  //region Access
  
  BSoftwareContainer getSoftwareContainer()
  {
    // The cast holds because doLoadValue only accepts a BSoftwareContainer.
    return (BSoftwareContainer)getCurrentValue();
  }
  
  DaemonSessionTaskListener getTaskListener()
  {
    return listener;
  }
  
  //endregion Access

  //region Icon

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://provisioning/icons/software.png");

  //endregion Icon

  //region Fields

  private BSoftwareContainerTree tree;
  private BInstallableSpecView details;
  private DaemonSessionTaskHandler listener;
  
  //endregion Fields

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  
  /** Instance of {@link Type}. */
  public static final Type TYPE = Sys.loadType(BSupervisorSoftwareManager.class);

  //endregion Type
}
