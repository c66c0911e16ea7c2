package com.tridium.obix.driver.point;

import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import obix.Contract;
import obix.Obj;
import obix.Uri;

/**
 * BR2PointDiscoveryJob is the point discovery job for R2 oBIX
 * servers, filtering UI nodes and internal properties by their
 * contract according to the settings of the device ext.
 */
public class BR2PointDiscoveryJob extends BObixPointDiscoveryJob
{
////////////////////////////////////////////////////////////////
// Statics  
////////////////////////////////////////////////////////////////  
  
  public static final Type TYPE = Sys.loadType(BR2PointDiscoveryJob.class);

    private static Uri INTERNAL_PROP_URI = new Uri("t:InternalProp");
    private static Uri UI_NODE_URI = new Uri("t:UiNode");
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BR2PointDiscoveryJob()
  {
  }

  public BR2PointDiscoveryJob(BR2PointDeviceExt ext, BValue node)
  {
    super(ext, node);

    // Kept typed so the filters can read the R2-only settings; the no-arg constructor leaves it
    // null, so the filters need the two-arg form.
    this.r2Ext = ext;
  }

////////////////////////////////////////////////////////////////
// BObixPointDiscoveryJob Overrides
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Additional means of filtering via obix:Contract.
   */
  protected boolean checkAddRef(Obj op)
  {
    // Refs without a normalized href cannot be followed, so they are dropped before any contract
    // check.
    if (op.getNormalizedHref() == null) return false;

    // R2 specific additions prevent display of certain obix:Refs, based on their contract.
    Contract opContract = op.getIs();

    // skipping UI node discovery
    if (opContract != null && opContract.contains(UI_NODE_URI))
    {
      // UI nodes are kept only when the ext's includeUiNodes is set; every other ref passes.
      return r2Ext.getIncludeUiNodes();
    }

    return true;
  }

  /**
   * Additional means of filtering via obix:Contract.
   */
  protected boolean checkAddResult(BObixPointDiscoveryResult result, Obj op)
  {
    // A null result means nothing usable was built from the obj, so it is never added.
    if (result == null) return false;

    // R2 specific additions prevent display of certain obix:Points, based on their contract.
    Contract opContract = op.getIs();

    // skipping internal props
    if (opContract != null && opContract.contains(INTERNAL_PROP_URI))
    {
      // Internal props are kept only when includeInternalProps is set; every other result passes.
      return r2Ext.getIncludeInternalProps();
    }

    return true;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected BR2PointDeviceExt r2Ext;


}
