/*
 * Connects the virtual-component policies to the Niagara network that parents this extension. It
 * accepts only a BNiagaraNetwork as parent and reports that network's status. It posts async work
 * to the network's workers and collects the names of stations found beneath it. Virtual support is
 * gated on a license feature check. Every network-backed method casts the parent through
 * getNiagaraNetwork, so they rely on isParentLegal having kept the parent a network.
 */
package com.tridium.nd.virtual;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.BNiagaraVirtualPolicies;

import javax.baja.nre.util.Array;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Niagara driver connector to virtual implementations
 *
 *
 */
public final class BNiagaraVirtualNetworkExt
  extends BNiagaraVirtualPolicies
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BNiagaraVirtualNetworkExt.class);
    
  public Type getType() { return TYPE; }
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// IVirtualNetworkExt
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent parent)
  {
    // Only a BNiagaraNetwork is accepted, which is what lets getNiagaraNetwork cast the parent
    // without a type check.
    return parent instanceof BNiagaraNetwork;    
  }
  
  /////////////////////////////////////////////////////////////////
  // INiagaraVirtualPolicies
  /////////////////////////////////////////////////////////////////  

  protected boolean checkLicense()
  {
     try
     {
       // The licence must contain the feature, and its "virtual" attribute must be true; if that
       // attribute is absent, the default of false applies.
       return Sys.getLicenseManager().checkFeature("tridium", "niagaraDriver").getb("virtual", false);
     }
     catch(Exception e)
     {
       // Any exception from the licence lookup is printed to the console and treated as unlicensed
       // rather than passed to the caller.
       System.out.println("niagaraDriver for Niagara Virtuals not licensed...");
       e.printStackTrace();
       return false;
     }
  }
  
  public BStatus getStatus() { return getNiagaraNetwork().getStatus(); }
  /**
   * Tasks run on the parent network's worker pool, not on the caller's thread.
   */
  public void postAsync(Runnable task) { getNiagaraNetwork().getWorkers().process(task); }
  public String[] getStationNames()
  {
    // The Array is typed to String so that trim() yields a String[] sized to the names found; with
    // no stations, it yields a zero-length array.
    Array names = new Array(String.class);
    findStationNames(getNiagaraNetwork(), names);
    return (String[])names.trim();
  }
  private void findStationNames(BComponent component, Array names)
  {
    // A null component ends the walk, so an unparented extension yields no names instead of
    // failing.
    if (component == null) return;
    // The walk stops at a station and does not search below it. For example, network > folder >
    // stationA yields just "stationA", whatever stationA contains.
    if ((component instanceof BNiagaraStation))
    {
      BNiagaraStation station = (BNiagaraStation)component;
      names.add(station.getStationName());
    }
    else
    {
      BComponent[] children = component.getChildComponents();
      for (int i = 0; i < children.length; i++)
        findStationNames(children[i], names);
    }
  }
  
  /**
   * If the parent is not a network, the cast throws ClassCastException; an unparented extension
   * gets null.
   */
  private BNiagaraNetwork getNiagaraNetwork() { return (BNiagaraNetwork)getParent(); }
}
