/*
 * Discovery preferences whose only Milestone-specific choice is that discovered rows are built as
 * camera discovery leaves.
 */
package com.tridium.nmilestone;

import com.tridium.ndriver.discover.BNDiscoveryPreferences;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMilestoneCameraDiscoveryPreferences
   extends BNDiscoveryPreferences
{

  public Type getType() { return TYPE; }

  public Type getDiscoveryLeafType() { return BMilestoneCameraDiscoveryLeaf.TYPE; }


  public static final Type TYPE = Sys.loadType(BMilestoneCameraDiscoveryPreferences.class);

}
