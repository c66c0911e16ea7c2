package com.tridium.platform;

import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BServiceContainer;

/**
 * The service container for platform services that are part of the system.
 */
public class BPlatformServiceContainer extends BComponent implements BIService
{

  /**
   * Slot for the <code>sendThreadDumpToConsole</code> action.
   */
  public static final Action sendThreadDumpToConsole = newAction(0, null);
  /**
   * The invoke routes through the action framework, so doSendThreadDumpToConsole runs as the
   * action's callback instead of being called directly.
   */
  public void sendThreadDumpToConsole() { invoke(sendThreadDumpToConsole, null, null); }

  /**
   * Slot for the <code>requestGarbageCollection</code> action.
   */
  public static final Action requestGarbageCollection = newAction(0, null);
  public void requestGarbageCollection() { invoke(requestGarbageCollection, null, null); }

  /**
   * Slot for the <code>restartStation</code> action.
   */
  public static final Action restartStation = newAction(128, null);
  public void restartStation() { invoke(restartStation, null, null); }

  /**
   * Slot for the <code>renameAndRestartStation</code> action.
   */
  public static final Action renameAndRestartStation = newAction(132, BString.make("newStationName"), BFacets.make("validator", "baja:StationNameValidator"));
  public void renameAndRestartStation(BString newStationName) { invoke(renameAndRestartStation, newStationName, null); }

  /**
   * @return the type for instances of BPlatformServiceContainer.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformServiceContainer.class);

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  /**
   * This method returns a list of all service types which are
   * managed by this service.
   */
  public Type[] getServiceTypes()
  {
    // The container registers only itself as a service type; child services register their own
    // types.
    return new Type[] { BPlatformServiceContainer.TYPE };
  }

  /**
   * Callback fired after the service has started.
   */
  public void serviceStarted() throws Exception {}

  /**
   * Callback fired before the service is stopped.
   */
  public void serviceStopped() throws Exception {}


  /**
   * Test whether parenting is legal.
   */
  public boolean isParentLegal(BComponent parent)
  {
    // The container may only be placed under a BServiceContainer, so it cannot sit elsewhere in
    // the component tree.
    if (parent instanceof BServiceContainer) return true;
    return false;
  }

  /**
   * Test whether of a child is legal or not.
   */
  public boolean isChildLegal(BComponent child)
  {
    // Only BPlatformService instances may be added as children.
    if (child instanceof BPlatformService) return true;
    return false;
  }

  /**
   * Tells the system platform service to send a thread dump to the console.
   */
  public void doSendThreadDumpToConsole()
    throws Exception
  {
    // The cast throws ClassCastException if the registered service is not a
    // BSystemPlatformService; the same lookup repeats in each action handler.
    BSystemPlatformService platformService = (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
    platformService.sendThreadDumpToConsole();
  }

  /**
   * Requests that the system platform service perform a garbage collection.
   */
  public void doRequestGarbageCollection()
    throws Exception
  {
    BSystemPlatformService platformService = (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
    platformService.requestGarbageCollection();
  }

  /**
   * Asks the system platform service to restart the station.
   */
  public void doRestartStation()
    throws Exception
  {
    BSystemPlatformService platformService = (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
    platformService.restartStation();
  }

  /**
   * Asks the system platform service to rename the station to the
   * specified name and then restart it.
   */
  public void doRenameAndRestartStation(BString newStationName)
  {
    // Unlike the other handlers this declares no checked exception, so the rename call must not
    // throw one.
    BSystemPlatformService platformService = (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
    platformService.renameAndRestartStation(newStationName);
  }

  /**
   * Returns the nav children of the container, leaving out the
   * system platform service.
   */
  @Override
  public BINavNode[] getNavChildren()
  {
    Array result = new Array(BINavNode.class);
    BINavNode[] children = super.getNavChildren();
    for (int i = 0; i < children.length; i++)
    {
      // The system platform service stays a child but is hidden from navigation; all other
      // children keep their order.
      if (!(children[i] instanceof BSystemPlatformService))
      {
        result.add(children[i]);
      }
    }
    // trim returns an array sized to the kept children, empty if every child was filtered out.
    return (BINavNode[]) result.trim();
  }
  
  public BIcon getIcon()
  {
    return icon;
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////  
  
  private static final BIcon icon = BIcon.std("platform.png");
}
